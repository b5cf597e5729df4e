// Stand-in for the portal's login page, which can't be had here.
package com.example.citizenseva

import java.net.URLDecoder
import java.util.UUID
import okhttp3.mockwebserver.*

class Portal(private val accounts: Map<String, String>) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (request.path != "/auth/login.php" || (form["email"] to form["password"]) !in accounts.toList()) {
            return MockResponse().setBody("<form method=post action=/auth/login.php>")
        }
        return MockResponse().setResponseCode(302).setHeader("Location", "/")
            .setHeader("Set-Cookie", "PHPSESSID=${UUID.randomUUID()}; Path=/")
    }
}
