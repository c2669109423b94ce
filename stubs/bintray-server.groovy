/*
 * Stand-in for the Bintray REST API, the service that the Bintray Gradle plugin talks to and that
 * can no longer be had. Start it with: groovy stubs/bintray-server.groovy PORT DIR
 * It keeps the packages and versions it is given (with their attributes) while it runs, writes each
 * uploaded file under DIR by its content path, and prints one line a call, with its JSON body.
 */
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

def dir = new File(args[1])
// Path of each package and version, as its HEAD asks for it, to the JSON it was created with.
def known = [:].asSynchronized()

def server = HttpServer.create(new InetSocketAddress("localhost", args[0] as int), 0)
server.createContext("/") { exchange ->
  def method = exchange.requestMethod
  def path = exchange.requestURI.path.split(";")[0]
  def body = exchange.requestBody.bytes
  def json = exchange.requestHeaders.getFirst("Content-Type")?.contains("json") && body ?
    new JsonSlurper().parse(body) : null
  println "$method $path${json != null ? " " + JsonOutput.toJson(json) : ""}"
  def status = 404
  def answer = [message: "Not found: $path"]
  if (method in ["HEAD", "GET"] && known[path] != null) {
    (status, answer) = [200, known[path]]
  } else if (method == "POST" && path.endsWith("/attributes")) {
    def owner = known[path - ~/\/attributes$/]
    if (owner != null) {
      owner.attributes = (owner.attributes ?: []) + json
      (status, answer) = [200, json]
    }
  } else if (method == "POST" && path ==~ /\/packages\/[^\/]+\/[^\/]+(\/[^\/]+\/versions)?/) {
    // A new package under /packages/:subject/:repo, or a new version under .../:pkg/versions.
    if (!path.endsWith("/versions") || known[path - ~/\/versions$/] != null) {
      known["$path/${json.name}".toString()] = json
      (status, answer) = [201, json]
    }
  } else if (method == "PUT" && path.startsWith("/content/")) {
    def file = new File(dir, path.split("/").drop(6).join("/"))
    file.parentFile.mkdirs()
    file.bytes = body
    (status, answer) = [201, [message: "success"]]
  }
  def bytes = JsonOutput.toJson(answer).bytes
  exchange.responseHeaders.add("Content-Type", "application/json")
  exchange.sendResponseHeaders(status, method == "HEAD" ? -1 : bytes.length)
  if (method != "HEAD") {
    exchange.responseBody.write(bytes)
  }
  exchange.close()
}
server.start()
println "Bintray stand-in on http://localhost:${args[0]}, files under $dir"
