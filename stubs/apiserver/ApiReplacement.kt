// Stand-in for the app's API server and for a shop's review endpoint, neither of which can be had
// here. It runs on the JDK's HTTP server on this machine, keeps carts, picks, review pages and what
// was posted in memory, and answers from that state. Creating one points RetrofitInstance at it
// through the okku.api.url system property.
package apiserver

import com.calnevio.okku.apis.AddCartRequest
import com.calnevio.okku.apis.AddPickRequest
import com.calnevio.okku.apis.AddPickResponse
import com.calnevio.okku.apis.CartResponse
import com.calnevio.okku.apis.PlatformData
import com.calnevio.okku.apis.PostRawReviewsResponse
import com.calnevio.okku.apis.RawReviewsRequest
import com.calnevio.okku.apis.SubmitReviewsRequest
import com.calnevio.okku.dtos.Cart
import com.calnevio.okku.dtos.MovePicksRequest
import com.calnevio.okku.dtos.Pick
import com.calnevio.okku.dtos.Platform
import com.calnevio.okku.dtos.Review
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class ApiReplacement {
    /** One request as it came in: target is the path with its query. */
    data class Recorded(val method: String, val target: String, val body: String, val authorization: String?)

    /**
     * A page of a product's reviews at the shop; null text makes the shop fail that page. A url
     * sends the app elsewhere for it.
     */
    data class ReviewPage(val text: String?, val method: String = "GET", val type: String = "application/json", val url: String? = null)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    val requests = CopyOnWriteArrayList<Recorded>()
    /** The shop's review pages, by product link. */
    val reviewPages = ConcurrentHashMap<String, List<ReviewPage>>()
    val picks = ConcurrentHashMap<String, Pick>()
    val carts = CopyOnWriteArrayList<Cart>()
    /** Pages posted to /picks/v1/raw-reviews, by pk, in the order they came. */
    val rawReviews = ConcurrentHashMap<String, MutableList<RawReviewsRequest>>()
    val submitted = ConcurrentHashMap<String, SubmitReviewsRequest>()
    private val traceIds = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add(Recorded(exchange.requestMethod, exchange.requestURI.toString(), body,
                exchange.requestHeaders.getFirst("Authorization")))
            val (status, answer) = try {
                answer(exchange, body)
            } catch (e: RuntimeException) {
                400 to e.toString().toByteArray()
            }
            exchange.sendResponseHeaders(status, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        System.setProperty("okku.api.url", url)
    }

    private fun json(value: Any) = 200 to gson.toJson(value).toByteArray()

    private fun answer(exchange: HttpExchange, body: String): Pair<Int, ByteArray> {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /picks/v1/new" -> json(addPick(gson.fromJson(body, AddPickRequest::class.java).url))
            "POST /picks/v1/raw-reviews" -> postRawReviews(gson.fromJson(body, RawReviewsRequest::class.java))
            "POST /picks/v1/raw-reviews/submit" -> {
                val request = gson.fromJson(body, SubmitReviewsRequest::class.java)
                if (traceIds[request.pk] != request.traceId) return 404 to ByteArray(0)
                submitted[request.pk] = request
                json(mapOf("pk" to request.pk, "pages" to request.data.size))
            }
            "GET /carts/v1" -> {
                val size = query.getValue("size").toInt()
                json(CartResponse(carts.drop((query.getValue("page").toInt() - 1) * size).take(size).map(::withImages)))
            }
            "POST /carts/v1/new" -> {
                val cart = Cart((carts.size + 1).toString(), gson.fromJson(body, AddCartRequest::class.java).name, emptyList())
                carts.add(cart)
                json(cart)
            }
            "POST /picks/v1/move" -> movePicks(gson.fromJson(body, MovePicksRequest::class.java))
            "GET /shop/reviews" -> shopPage(query.getValue("product"), query.getValue("page").toInt())
            "POST /shop/reviews" -> {
                val data = gson.fromJson(body, Map::class.java)
                shopPage(data["product"] as String, (data["page"] as Double).toInt())
            }
            "GET /shop/image" -> {
                // A plain square in a colour taken from the product link.
                val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, 16, 16, IntArray(256) { query.getValue("product").hashCode() }, 0, 16)
                200 to ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            }
            else -> 404 to ByteArray(0)
        }
    }

    private fun addPick(link: String): AddPickResponse {
        val pk = (picks.size + 1).toString()
        val traceId = UUID.randomUUID().toString()
        val host = URI(link).host ?: ""
        val product = URLEncoder.encode(link, "UTF-8")
        picks[pk] = Pick(pk, link, 0, "$url/shop/image?product=$product", Platform(host, null), Review("", "", "", "", emptyList()))
        traceIds[pk] = traceId
        val hasReviews = !reviewPages[link].isNullOrEmpty()
        return AddPickResponse(PlatformData(host, null, link), pk, traceId, !hasReviews, 1,
            if (hasReviews) pageUrl(link, 1) else null, if (hasReviews) pageBody(link, 1) else null)
    }

    private fun postRawReviews(request: RawReviewsRequest): Pair<Int, ByteArray> {
        if (traceIds[request.pk] != request.traceId) return 404 to ByteArray(0)
        rawReviews.getOrPut(request.pk) { CopyOnWriteArrayList() }.add(request)
        val link = picks.getValue(request.pk).name
        val next = request.page + 1
        val lastPage = next > reviewPages[link].orEmpty().size
        return json(PostRawReviewsResponse(request.platform, request.pk,
            if (lastPage) "" else pageUrl(link, next), if (lastPage) emptyMap() else pageBody(link, next),
            next, lastPage, request.traceId))
    }

    private fun movePicks(request: MovePicksRequest): Pair<Int, ByteArray> {
        val target = carts.firstOrNull { it.id == request.toCartId } ?: return 404 to ByteArray(0)
        val moved = request.pickIds.mapNotNull { picks[it] }
        target.picks = target.picks + moved.filter { it !in target.picks }
        if (request.deleteFrom) {
            carts.firstOrNull { it.id == request.fromCartId }?.let { origin -> origin.picks = origin.picks - moved.toSet() }
        }
        return 200 to ByteArray(0)
    }

    private fun withImages(cart: Cart) = cart.copy(cartImages = cart.picks.map { it.image })

    private fun pageUrl(link: String, page: Int): String {
        val reviewPage = reviewPages.getValue(link)[page - 1]
        return reviewPage.url ?: when (reviewPage.method) {
            "GET" -> "$url/shop/reviews?product=${URLEncoder.encode(link, "UTF-8")}&page=$page"
            else -> "$url/shop/reviews"
        }
    }

    private fun pageBody(link: String, page: Int): Map<String, Any> {
        val reviewPage = reviewPages.getValue(link)[page - 1]
        return when (reviewPage.method) {
            "GET" -> mapOf("method" to "GET")
            else -> mapOf("method" to reviewPage.method, "type" to reviewPage.type, "data" to mapOf("product" to link, "page" to page))
        }
    }

    private fun shopPage(link: String, page: Int): Pair<Int, ByteArray> {
        val reviewPage = reviewPages[link]?.getOrNull(page - 1) ?: return 404 to ByteArray(0)
        val text = reviewPage.text ?: return 503 to ByteArray(0)
        return 200 to text.toByteArray()
    }
}
