/*
 * Checks that the Gson field names on the response models match the JSON keys, by parsing a sample
 * of each shape and comparing with data-class equality. It also pins which codes isSuccess
 * accepts. alert is parsed both as the data of an AlertBaseUrlRequest and on its own as an
 * AlertBody, so both types read the same keys.
 */
package com.example.mybet.data.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTest {
    private val gson = Gson()
    private val alert = """{"baseURL":"https://a.com","domain":"a.com","ldpID":"7","httpCode":502,"response":"bad","remark":"r","type":"t"}"""

    @Test
    fun gsonMapsEachShape() {
        val path = gson.fromJson("""{"code":200,"msg":"ok","data":{"path":"/casino"}}""", PathResponse::class.java)
        assertEquals(PathResponse(200, "ok", GetPath("/casino")), path)
        val request = gson.fromJson("""{"code":0,"msg":"ok","data":$alert}""", AlertBaseUrlRequest::class.java)
        assertEquals(GetAlertData("https://a.com", "a.com", "7", 502, "bad", "r", "t"), request.data)
        assertEquals(AlertBody("https://a.com", "a.com", "7", 502, "bad", "r", "t"), gson.fromJson(alert, AlertBody::class.java))
        val base = gson.fromJson("""{"code":404,"msg":"missing"}""", BaseResponse::class.java)
        assertEquals(404, base.code)
        assertEquals("missing", base.msg)
        assertEquals(GetProduct("mybet", "2.0"), gson.fromJson("""{"product":"mybet","version":"2.0"}""", GetProduct::class.java))
        assertEquals(GetUrl("a.com"), gson.fromJson("""{"domain":"a.com"}""", GetUrl::class.java))
    }

    @Test
    fun onlyCodes0And200AreSuccess() {
        val data = GetAlertData("", "", "", 0, "", "", "")
        for (code in listOf(0, 200)) {
            assertTrue(AlertBaseUrlRequest(code, "", data).isSuccess())
            assertTrue(PathResponse(code, "", GetPath("")).isSuccess())
        }
        // The neighbours of the success codes, 1 and 201, and a negative code all fail: success
        // means exactly 0 or 200, not a range.
        for (code in listOf(400, 201, 1, -1)) {
            assertFalse(AlertBaseUrlRequest(code, "", data).isSuccess())
            assertFalse(PathResponse(code, "", GetPath("")).isSuccess())
        }
    }
}
