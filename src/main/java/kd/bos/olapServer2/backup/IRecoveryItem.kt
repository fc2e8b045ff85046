/*
 * Restores one archived entry, decoding its content with the given decoder.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

interface IRecoveryItem {
    fun recovery(decoder: Decoder)
}
