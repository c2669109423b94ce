/*
 * Writes a small consumer build into a temporary folder, with the plugin's target/classes on its
 * buildscript classpath, and runs Debian's gradle on it as a process. Its local Maven repository
 * is the folder m2 inside.
 */
package dorvemex.gradle

class ConsumerBuild {
  final File dir = File.createTempDir()
  String output

  ConsumerBuild(String script, String classpath = "") {
    file("settings.gradle").text = "rootProject.name = 'proj'"
    file("LICENSE").text = "License"
    file("EUPL-1.1").text = "EUPL"
    file("build.gradle").text = """buildscript {
  repositories { mavenCentral() }
  dependencies { classpath files('${new File("target/classes").absolutePath}'); $classpath }
}
apply plugin: 'dorvemex'
group = 'org.example'
version = '1.2'
description = 'A test project'
$script
"""
  }

  File file(String path) {
    def file = new File(dir, path)
    file.parentFile.mkdirs()
    file
  }

  File installed(String name) {
    new File(dir, "m2/org/example/proj/1.2/$name")
  }

  // True when gradle succeeds; output keeps what it printed.
  boolean run(String... args) {
    def builder = new ProcessBuilder(["gradle", "-Dmaven.repo.local=$dir/m2".toString(), *args])
    builder.directory(dir).redirectErrorStream(true).environment().JAVA_HOME = System.getProperty("java.home")
    def process = builder.start()
    output = process.inputStream.text
    process.waitFor() == 0
  }
}
