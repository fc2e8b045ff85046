/*
 * Enumerates the four kinds of match bitmap: custom, empty, full, stored full.
 */
package kd.bos.olapServer2.query.match

enum class MatchBitmapType {
    /**
     * 自定义位图
     */
    Match,

    /**
     * 空白
     */
    Empty,

    /**
     * 全满
     */
    Full,

    /**
     * 全满
     */
    StoredFull
}
