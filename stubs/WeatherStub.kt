// Stand-in for OpenWeatherMap's GET /data/2.5/weather on 127.0.0.1: the nearest place's readings from CSV
// lines "place,latitude,longitude,K,humidity %,wind m/s", in degrees C for units=metric; 401 without appid.
package com.melbeza.diary

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.math.cos
import kotlin.math.hypot

fun startWeatherStub(places: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/data/2.5/weather") { exchange ->
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        var status = 401
        var body = """{"cod":401}"""
        if (!query["appid"].isNullOrEmpty()) {
            val lat = query.getValue("lat").toDouble()
            val lon = query.getValue("lon").toDouble()
            val place = places.readLines().map { it.split(",") }
                .minBy { hypot(it[1].toDouble() - lat, (it[2].toDouble() - lon) * cos(Math.toRadians(lat))) }
            // Only units=metric converts; units=imperial also gives kelvin here, unlike
            // OpenWeatherMap, which returns Fahrenheit.
            val temp = place[3].toDouble() - if (query["units"] == "metric") 273.15 else 0.0
            status = 200
            body = """{"main":{"temp":$temp,"humidity":${place[4]}},"wind":{"speed":${place[5]}}}"""
        }
        exchange.sendResponseHeaders(status, body.length.toLong())
        exchange.responseBody.write(body.toByteArray())
        exchange.close()
    }
    start()
}
