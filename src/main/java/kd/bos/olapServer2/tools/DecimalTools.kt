/*
 * Writes a Decimal's text to an Appendable with trailing fractional zeros removed, and the dot
 * removed too when nothing would follow it.
 */
package kd.bos.olapServer2.tools

import org.decimal4j.api.Decimal

object DecimalTools {
	fun Decimal<*>.toString(appendable : Appendable) {
		val regex = toString();
		// For example, "12.500" finds '5' at index 3 and the dot at 2, so it writes "12.5". For
		// "12.000" the dot itself is the last non-zero character, so it writes "12".
		for (i in regex.length - 1 downTo 0) {
			if (regex[i] != '0') {
				var dotIndex = i;
				while (dotIndex >= 0) {
					if (regex[dotIndex] == '.')
						break;
					--dotIndex;
				}

				if (dotIndex > 0) {
					if(dotIndex == i)
					{
						appendable.append(regex, 0, i);
					}
					else {
						appendable.append(regex, 0, i + 1);
					}
				}
				else {
					// No dot before the last non-zero digit, as in "100", means the text is
					// written unchanged.
					appendable.append(regex);
				}
				return;
			}
		}

		appendable.append(regex);
	}
}
