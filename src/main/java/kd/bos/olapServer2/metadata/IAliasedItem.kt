/*
 * Items that carry aliases, plus helpers that convert between a comma-joined alias string and a
 * collection. splitAliasFromCommand also cleans up the list, and joinAlias reverses the split.
 */
package kd.bos.olapServer2.metadata

import java.util.Locale

interface IAliasedItem {
    val aliases: Collection<String>

    object Utils {
        private val emptyStringList = emptyList<String>()
        fun splitAlias(alias: String?): Collection<String> {
            // Null or empty text gives an empty list. Other text is split on commas without
            // trimming, so "a, b" gives "a" and " b".
            return if (alias == null || alias == "")
                emptyStringList
            else
                alias.split(',')
        }

        fun splitAliasFromCommand(name: String, alias: String?): Collection<String> {
            var aliases = splitAlias(alias)
            if (aliases.isNotEmpty()) {
                aliases = aliases.mapNotNull {
                    // Entries are trimmed, and blank entries or entries equal to the name
                    // (ignoring case) are dropped. With name Sales, "Sales, rev ,,REV" becomes
                    // [rev, REV], and de-duplication then keeps only REV.
                    val item = if (it.isBlank()) null else it.trim()
                    if (item.equals(name, ignoreCase = true))
                        null
                    else
                        item
                }
                if (aliases.isNotEmpty() && aliases.size > 1) {
                    // Case-insensitive de-duplication; the last spelling of each alias wins.
                    val map = HashMap<String, String>()
                    aliases.forEach { map[it.toUpperCase(Locale.ROOT)] = it }
                    // The order of the result follows HashMap iteration, not the input order.
                    aliases = map.values.toList()
                }
            }
            return aliases
        }

        fun joinAlias(aliases: Collection<String>): String? {
            return when {
                // An empty collection gives null, not an empty string.
                aliases.isEmpty() -> null
                aliases.size == 1 -> aliases.first()
                else -> aliases.joinToString(",")
            }
        }
    }
}
