/*
 * Turns a time zone name, or free text such as a node name, into approximate city coordinates,
 * never finer than a city. estimateFromTimeZone looks the zone up in a fixed table and always
 * returns a ClientGeo marked as coming from the time zone, defaulting to Shanghai. estimateNode
 * scans its texts in order against a keyword list and returns the first matching city's latitude
 * and longitude, or null. The two tables are separate, so a city must be added to each on its own.
 */
package com.pelrolio.anticensor.data

import com.pelrolio.anticensor.model.ClientGeo
import com.pelrolio.anticensor.model.GeoSource
import java.util.TimeZone

/**
 * 城市级兜底定位：时区→城市 与 节点名/地区→城市，仅保留到城市级。
 */
object GeoFallback {

    /**
     * Latitude and longitude are decimal degrees, with negative values meaning south or west.
     */
    private data class Place(val name: String, val lat: Double, val lon: Double)

    /** IANA 时区 -> 典型城市。 */
    private val timeZonePlaces = mapOf(
        "Asia/Shanghai" to Place("上海", 31.23, 121.47),
        "Asia/Chongqing" to Place("重庆", 29.56, 106.55),
        "Asia/Harbin" to Place("哈尔滨", 45.80, 126.53),
        "Asia/Urumqi" to Place("乌鲁木齐", 43.83, 87.62),
        "Asia/Hong_Kong" to Place("香港", 22.32, 114.17),
        "Asia/Macau" to Place("澳门", 22.20, 113.54),
        "Asia/Taipei" to Place("台北", 25.03, 121.56),
        "Asia/Tokyo" to Place("东京", 35.68, 139.69),
        "Asia/Seoul" to Place("首尔", 37.57, 126.98),
        "Asia/Singapore" to Place("新加坡", 1.35, 103.82),
        "Asia/Bangkok" to Place("曼谷", 13.76, 100.50),
        "Asia/Kuala_Lumpur" to Place("吉隆坡", 3.14, 101.69),
        "Europe/London" to Place("伦敦", 51.51, -0.13),
        "Europe/Berlin" to Place("柏林", 52.52, 13.40),
        "Europe/Paris" to Place("巴黎", 48.86, 2.35),
        "America/Los_Angeles" to Place("洛杉矶", 34.05, -118.24),
        "America/New_York" to Place("纽约", 40.71, -74.00),
        "Australia/Sydney" to Place("悉尼", -33.87, 151.21)
    )

    /** 节点名/地区 关键词 -> 城市。 */
    private val regionKeywords = listOf(
        listOf("东京", "tokyo") to Place("东京", 35.68, 139.69),
        listOf("大阪", "osaka") to Place("大阪", 34.69, 135.50),
        listOf("首尔", "seoul") to Place("首尔", 37.57, 126.98),
        listOf("香港", "hong kong", "hongkong", "hk") to Place("香港", 22.32, 114.17),
        listOf("澳门", "macau") to Place("澳门", 22.20, 113.54),
        listOf("台北", "taipei") to Place("台北", 25.03, 121.56),
        listOf("新加坡", "singapore", "sg") to Place("新加坡", 1.35, 103.82),
        listOf("洛杉矶", "los angeles") to Place("洛杉矶", 34.05, -118.24),
        listOf("圣何塞", "san jose") to Place("圣何塞", 37.34, -121.89),
        listOf("硅谷", "silicon valley", "旧金山", "san francisco") to Place("旧金山", 37.77, -122.42),
        listOf("西雅图", "seattle") to Place("西雅图", 47.61, -122.33),
        listOf("纽约", "new york") to Place("纽约", 40.71, -74.00),
        listOf("达拉斯", "dallas") to Place("达拉斯", 32.78, -96.80),
        listOf("芝加哥", "chicago") to Place("芝加哥", 41.88, -87.63),
        listOf("法兰克福", "frankfurt") to Place("法兰克福", 50.11, 8.68),
        listOf("伦敦", "london") to Place("伦敦", 51.51, -0.13),
        listOf("巴黎", "paris") to Place("巴黎", 48.86, 2.35),
        listOf("阿姆斯特丹", "amsterdam") to Place("阿姆斯特丹", 52.37, 4.90),
        listOf("悉尼", "sydney") to Place("悉尼", -33.87, 151.21),
        listOf("曼谷", "bangkok") to Place("曼谷", 13.76, 100.50),
        listOf("吉隆坡", "kuala lumpur") to Place("吉隆坡", 3.14, 101.69),
        listOf("孟买", "mumbai") to Place("孟买", 19.08, 72.88),
        listOf("日本", "japan", "jp") to Place("东京", 35.68, 139.69),
        listOf("韩国", "korea", "kr") to Place("首尔", 37.57, 126.98),
        listOf("台湾", "taiwan", "tw") to Place("台北", 25.03, 121.56),
        listOf("美国", "united states", "usa", "us") to Place("洛杉矶", 34.05, -118.24),
        listOf("德国", "germany", "de") to Place("法兰克福", 50.11, 8.68),
        listOf("英国", "united kingdom", "uk", "gb") to Place("伦敦", 51.51, -0.13),
        listOf("法国", "france", "fr") to Place("巴黎", 48.86, 2.35),
        listOf("荷兰", "netherlands", "nl") to Place("阿姆斯特丹", 52.37, 4.90),
        listOf("澳大利亚", "澳洲", "australia", "au") to Place("悉尼", -33.87, 151.21),
        listOf("俄罗斯", "russia", "ru") to Place("莫斯科", 55.76, 37.62)
    )

    /** 由 IANA 时区名估算当地典型城市，未知时区回落到上海。 */
    fun estimateFromTimeZone(zoneId: String = TimeZone.getDefault().id): ClientGeo {
        // Keys must match exactly and case-sensitively, so any unlisted zone such as
        // "Asia/Kolkata" gets Shanghai; getValue cannot fail because that key is in the table.
        val place = timeZonePlaces[zoneId] ?: timeZonePlaces.getValue("Asia/Shanghai")
        // Only the coordinates, the city name and the source are filled; the other five fields are
        // null.
        return ClientGeo(place.lat, place.lon, place.name, null, null, null, null, null, GeoSource.TIMEZONE)
    }

    /** 由节点名称/地区等文本匹配最接近的城市；匹配不到返回 null。 */
    fun estimateNode(vararg texts: String?): Pair<Double, Double>? {
        // Texts are tried in argument order, so a match in an earlier text wins over later ones.
        for (raw in texts) {
            // Null or blank texts are skipped, and lower-casing makes the English keywords
            // case-insensitive.
            val text = raw?.takeIf { it.isNotBlank() }?.lowercase() ?: continue
            // 拉丁字母地区码（hk/sg/jp/us 等）按词边界匹配，避免 "...us..." 之类误命中。
            val tokens = text.split(Regex("[^a-z]+")).filter { it.isNotEmpty() }.toSet()
            // Entry order settles ties: cities come before countries, so "Japan Osaka" returns
            // Osaka rather than Tokyo.
            for ((keywords, place) in regionKeywords) {
                for (kw in keywords) {
                    // Keywords of one or two ASCII letters must equal a whole token, while all
                    // others match as substrings. For example, "US-West 01" gives the tokens {us,
                    // west} and hits "us", but "Russia" has no "ru" token and matches "russia"
                    // instead.
                    val hit = if (kw.length <= 2 && kw.all { it in 'a'..'z' }) kw in tokens else text.contains(kw)
                    // Only the coordinates are returned; the matched city name is dropped.
                    if (hit) return place.lat to place.lon
                }
            }
        }
        // Reached when no keyword matched, including when every argument is null or blank.
        return null
    }
}
