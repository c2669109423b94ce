/*
 * Tests the dorvemex plugin end to end: each test writes a consumer project through ConsumerBuild,
 * runs gradle on it as a separate process, then inspects what landed in the project's local m2
 * repository, its build/libs folder or the printed output. The helpers pom and entries read the
 * installed POM and list archive entry names. Tests that sign or upload first start their own
 * processes, gpg or the HTTP server script, and hand the results to the build through -P
 * properties or the build script. Several tests reassign build to run a second project after the
 * first.
 */
package dorvemex.gradle

import groovy.json.JsonSlurper
import java.util.zip.ZipFile
import org.junit.Test

class DorvemexPluginTest {
  /**
   * Entries every archive must carry: the consumer's LICENSE and EUPL-1.1 files under
   * META-INF/group/name, so changing the group or project name in ConsumerBuild changes these
   * paths.
   */
  static licenses = ["META-INF/org.example/proj/LICENSE", "META-INF/org.example/proj/EUPL-1.1"]

  /**
   * Reads the POM that install wrote; GPath results compare by their text, so a single matched
   * element can be checked with == against a string.
   */
  static pom(ConsumerBuild build) {
    new XmlSlurper().parse(build.installed("proj-1.2.pom"))
  }

  /**
   * Lists every entry name, directories included; the tests only check containment, so order does
   * not matter.
   */
  static entries(File jar) {
    new ZipFile(jar).entries().collect { it.name }
  }

  /**
   * With only repository set, developer, license and URLs all come from the plugin's defaults.
   */
  @Test
  void installPutsArchivesAndPomWithDefaults() {
    def build = new ConsumerBuild("dorvemex { repository = 'me/proj' }")
    assert build.run("install") : build.output
    assert ["proj-1.2.jar", "proj-1.2-sources.jar"].every { build.installed(it).exists() }
    // No signing properties are passed, so the install must not write a signature.
    assert !build.installed("proj-1.2.pom.asc").exists()
    def pom = pom(build)
    assert pom.description == "A test project"
    assert pom.developers.developer.id == "jdoe"
    assert pom.licenses.license.name == "The European Union Public License, Version 1.1"
    assert pom.licenses.license.url == "http://opensource.org/licenses/EUPL-1.1"
    assert pom.licenses.license.distribution == "repo"
    assert pom.url == "https://bitbucket.org/me/proj"
    assert pom.scm.connection == "scm:hg:https://bitbucket.org/me/proj"
    assert pom.scm.developerConnection == "scm:hg:ssh://hg@bitbucket.org/me/proj"
  }

  @Test
  void pomFollowsFlavorAndExplicitUrl() {
    // The flavor drives the SCM URLs while the explicit url replaces only the project URL, so
    // scm.url still follows the flavor.
    def build = new ConsumerBuild("""dorvemex { repository = 'me/proj'; repositoryFlavor = 'github'
      url = 'http://proj.example'; developers = [[id: 'ann']] }""")
    assert build.run("install") : build.output
    def project = pom(build)
    assert project.url == "http://proj.example"
    assert project.developers.developer.id == "ann"
    assert project.scm.url == "https://github.com/me/proj"
    assert project.scm.connection == "scm:git:git://github.com/me/proj.git"
    assert project.scm.developerConnection == "scm:git:ssh://git@github.com/me/proj.git"

    build = new ConsumerBuild("""dorvemex { repository = 'me/proj'
      repositoryFlavor = { [url: "http://vcs.example/\$it", repo: "scm:a:\$it", devRepo: "scm:b:\$it"] } }""")
    assert build.run("install") : build.output
    project = pom(build)
    assert project.url == "http://vcs.example/me/proj"
    assert project.scm.connection == "scm:a:me/proj"
    assert project.scm.developerConnection == "scm:b:me/proj"
  }

  @Test
  void unknownLicenseOrFlavorFailsConfiguration() {
    // Each pair maps a bad setting to the message the failed build must print; running help is
    // enough because the error is raised while the script is evaluated.
    ["licenses = ['Nope']": "Unknown license: Nope",
     "repositoryFlavor = 'svn'": "Don't know repo flavor: svn"].each { setting, message ->
      def build = new ConsumerBuild("dorvemex { $setting }")
      assert !build.run("help")
      assert build.output.contains(message)
    }
  }

  @Test
  void wrapperWritesConfiguredVersion() {
    def build = new ConsumerBuild("dorvemex { wrapperVersion = '4.10.3' }")
    assert build.run("wrapper") : build.output
    assert build.file("gradle/wrapper/gradle-wrapper.properties").text.contains("gradle-4.10.3-bin.zip")
  }

  @Test
  void signedInstallSignsArchivesAndPom() {
    // A fresh GnuPG home keeps the generated key apart; --batch with loopback pinentry lets the
    // passphrase come from the command line.
    def home = File.createTempDir()
    def gpg = { String... args ->
      def process = new ProcessBuilder(["gpg", "--homedir", "$home".toString(), "--batch",
        "--pinentry-mode", "loopback", "--passphrase", "secret", *args]).start()
      def text = process.inputStream.text
      assert process.waitFor() == 0 : process.errorStream.text
      text
    }
    gpg("--quick-gen-key", "Test <test@example.org>", "rsa2048", "sign", "never")
    // In colon output the tenth field of the fpr line is the fingerprint; its last 8 hex digits
    // form the short key id the signing properties take.
    def keyId = gpg("--with-colons", "--list-keys").readLines().find { it.startsWith("fpr:") }.split(":")[9][-8..-1]
    def keyring = new File(home, "keyring.gpg")
    gpg("--output", "$keyring".toString(), "--export-secret-keys")

    def build = new ConsumerBuild("")
    assert build.run("install", "-Psigning.keyId=$keyId", "-Psigning.password=secret",
                     "-Psigning.secretKeyRingFile=$keyring") : build.output
    // Each archive and the POM must have a matching .asc beside it.
    assert ["proj-1.2.jar", "proj-1.2-sources.jar", "proj-1.2.pom"].every {
      build.installed(it).exists() && build.installed("${it}.asc").exists()
    }
  }

  @Test
  void licenseFilesInMainSourcesAndDocJars() {
    // Java and Groovy sources together should yield both javadoc and groovydoc jars; a license
    // given as a name and url map sits beside a known id and keeps its order in the POM.
    def build = new ConsumerBuild("""apply plugin: 'groovy'
      dependencies { compile localGroovy() }
      dorvemex { licenses = ['EUPL-1.1', [name: 'Custom', url: 'http://custom.example']] }""")
    build.file("src/main/java/a/A.java").text = "package a; /** A. */ public class A {}"
    build.file("src/main/groovy/b/B.groovy").text = "package b; class B {}"
    assert build.run("install") : build.output
    assert entries(build.installed("proj-1.2.jar")).containsAll(["a/A.class", "b/B.class"] + licenses)
    assert entries(build.installed("proj-1.2-sources.jar")).containsAll(["a/A.java", "b/B.groovy"] + licenses)
    assert entries(build.installed("proj-1.2-javadoc.jar")).containsAll(["a/A.html"] + licenses)
    assert entries(build.installed("proj-1.2-groovydoc.jar")).containsAll(["b/B.html"] + licenses)
    assert pom(build).licenses.license.name*.text() == ["The European Union Public License, Version 1.1", "Custom"]

    // With Groovy sources only, assemble must produce exactly these three archives and no javadoc
    // jar; the listing is sorted for comparison.
    build = new ConsumerBuild("apply plugin: 'groovy'; dependencies { compile localGroovy() }")
    build.file("src/main/groovy/b/B.groovy").text = "package b; class B {}"
    assert build.run("assemble") : build.output
    assert new File(build.dir, "build/libs").list().sort() == ["proj-1.2-groovydoc.jar", "proj-1.2-sources.jar", "proj-1.2.jar"]
  }

  @Test
  void clojuredocJarLinksSourcesPerFlavor() {
    ["darcshub": "http://hub.darcs.net/me/proj/browse/src/src/main/clojure/hello.clj#2",
     "bitbucket": "https://bitbucket.org/me/proj/src/v1.2/src/main/clojure/hello.clj#cl-2"].each { flavor, link ->
      def build = new ConsumerBuild("""apply from: '${new File("stubs/clojuredoc.gradle").absolutePath}'
        dorvemex { repository = 'me/proj'; repositoryFlavor = '$flavor' }""")
      build.file("src/main/clojure/hello.clj").text = "(ns hello)\n(defn greet [] 1)\n"
      assert build.run("clojuredocJar") : build.output
      def jar = new File(build.dir, "build/libs/proj-1.2-clojuredoc.jar")
      assert entries(jar).containsAll(["index.html"] + licenses)
      // The link is matched with its quotes, so it must appear as a whole attribute value.
      assert new ZipFile(jar).with { getInputStream(getEntry("index.html")).text }.contains("\"$link\"")
    }
  }

  @Test
  void bintrayUploadCreatesPackageAndVersionAndUploadsArchives() {
    // Binding port 0 and closing the socket at once yields a free port for the server to bind.
    def port = new ServerSocket(0).withCloseable { it.localPort }
    def files = File.createTempDir()
    def log = new File(files, "calls.log")
    def builder = new ProcessBuilder(["groovy", new File("stubs/bintray-server.groovy").absolutePath,
                                      "$port".toString(), "$files/uploads".toString()])
    builder.redirectErrorStream(true).redirectOutput(log).environment().JAVA_HOME = System.getProperty("java.home")
    def server = builder.start()
    try {
      // Polls the log until the server prints its startup line; if the process exits first, the
      // assert reports the log.
      while (!log.text.contains("Bintray stand-in on")) {
        assert server.alive : log.text
        sleep 200
      }
      // The second argument puts the upload plugin and a forced HTTP library on the buildscript
      // classpath; apiUrl points the plugin at the local server.
      def build = new ConsumerBuild("""apply plugin: 'com.jfrog.bintray'
        dorvemex { repository = 'me/proj'; repositoryFlavor = 'github'
          bintray = [repo: 'maven', attributes: [a: ['x']], versionAttributes: [b: ['y']]] }
        bintray { apiUrl = 'http://localhost:$port' }""",
        """classpath 'com.jfrog.bintray.gradle:gradle-bintray-plugin:1.8.5'
        classpath('org.codehaus.groovy.modules.http-builder:http-builder:0.7.1') { force = true }""")
      assert build.run("bintrayUpload", "-PbintrayUser=jdoe", "-PbintrayKey=key") : build.output
      def calls = log.readLines()
      // Finds the first logged line for a call, strips its "METHOD path " prefix and parses the
      // JSON body that follows.
      def json = { call -> new JsonSlurper().parseText(calls.find { it.startsWith("$call ") } - "$call ") }
      // Package metadata comes from the project description, the default license and the github
      // flavor's URLs.
      assert json("POST /packages/jdoe/maven") == [name: "proj", desc: "A test project", licenses: ["EUPL-1.1"],
        website_url: "https://github.com/me/proj", issue_tracker_url: "https://github.com/me/proj/issues",
        vcs_url: "https://github.com/me/proj", public_download_numbers: false]
      assert json("POST /packages/jdoe/maven/proj/attributes") == [[name: "a", values: ["x"]]]
      // The version's tag is v followed by the project version, here v1.2.
      assert json("POST /packages/jdoe/maven/proj/versions").vcs_tag == "v1.2"
      assert json("POST /packages/jdoe/maven/proj/versions/1.2/attributes") == [[name: "b", values: ["y"]]]
      assert ["proj-1.2.jar", "proj-1.2-sources.jar", "proj-1.2.pom"].every {
        new File(files, "uploads/org/example/proj/1.2/$it").exists()
      }
    } finally {
      // Destroying the server in finally keeps a failed assertion from leaving the process
      // running.
      server.destroy()
    }
  }
}
