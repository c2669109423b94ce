/*
 * Configures a JVM project for publishing to Maven and Bintray, driven by the settings a build
 * script puts in the dorvemex extension. apply does the fixed setup at once: the java and maven
 * plugins, optional signing, a sources jar and the license files of the main and sources jars, whose
 * folder and names are read only when the jars are built. Everything else that depends on dorvemex
 * values is deferred to afterEvaluate, where the POM, wrapper task, documentation jars and Bintray
 * package are built. The static tables turn short license identifiers and
 * repository flavors into the URL maps those steps need. The field p is set by apply and read by
 * findTask, so apply must run first.
 */
package dorvemex.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.wrapper.Wrapper

/**
 * Defines the Dorvemex plugin for JVM projects.
 */
class DorvemexPlugin implements Plugin<Project> {
  /**
   * Set on entry to apply; findTask reads it, so findTask only works once apply has run.
   */
  Project p
  
  static final def openSourceLicenses =
  ['AFL-3.0': 'Academic Free License 3.0',
   'APL-1.0': 'Adaptive Public License',
   'Apache-2.0': 'Apache License 2.0',
   'APSL-2.0': 'Apple Public Source License',
   'Artistic-2.0': 'Artistic license 2.0',
   'AAL': 'Attribution Assurance Licenses',
   'BSD-3-Clause': 'Revised BSD License',
   'BSD-2-Clause': 'FreeBSD License',
   'BSL-1.0': 'Boost Software License',
   'CECILL-2.1': 'CeCILL License 2.1',
   'CATOSL-1.1': 'Computer Associates Trusted Open Source License 1.1',
   'CDDL-1.0': 'Common Development and Distribution License 1.0',
   'CPAL-1.0': 'Common Public Attribution License 1.0',
   'CUA-OPL-1.0': 'CUA Office Public License Version 1.0',
   'EUDatagrid': 'EU DataGrid Software License',
   'EPL-1.0': 'Eclipse Public License 1.0',
   'ECL-2.0': 'Educational Community License, Version 2.0',
   'EFL-2.0': 'Eiffel Forum License V2.0',
   'Entessa': 'Entessa Public License',
   'EUPL-1.1': 'European Union Public License, Version 1.1',
   'Fair': 'Fair License',
   'Frameworx-1.0': 'Frameworx License',
   'AGPL-3.0': 'GNU Affero General Public License v3',
   'GPL-2.0': 'GNU General Public License version 2.0',
   'GPL-3.0': 'GNU General Public License version 3.0',
   'LGPL-2.1': 'GNU Library General Public License version 2.1',
   'LGPL-3.0': 'GNU Library General Public License version 3.0',
   'HPND':  'Historical Permission Notice and Disclaimer',
   'IPL-1.0': 'IBM Public License 1.0',
   'IPA': 'IPA Font License',
   'ISC': 'ISC License',
   'LPPL-1.3c': 'LaTeX Project Public License 1.3c',
   'LPL-1.02': 'Lucent Public License Version 1.02',
   'MirOS':  'MirOS Licence',
   'MS-PL':  'Microsoft Public License',
   'MS-RL':  'Microsoft Reciprocal License',
   'MIT':  'MIT license',
   'Motosoto': 'Motosoto License',
   'MPL-2.0': 'Mozilla Public License 2.0',
   'Multics': 'Multics License',
   'NASA-1.3': 'NASA Open Source Agreement 1.3',
   'NTP':  'NTP License',
   'Naumen':  'Naumen Public License',
   'NGPL':  'Nethack General Public License',
   'Nokia': 'Nokia Open Source License',
   'NPOSL-3.0': 'Non-Profit Open Software License 3.0',
   'OCLC-2.0': 'OCLC Research Public License 2.0',
   'OFL-1.1': 'Open Font License 1.1',
   'OGTSL':  'Open Group Test Suite License',
   'OSL-3.0': 'Open Software License 3.0',
   'PHP-3.0':  'PHP License 3.0',
   'PostgreSQL': 'The PostgreSQL License',
   'Python-2.0': 'Python License',
   'CNRI-Python': 'CNRI Python license',
   'QPL-1.0': 'Q Public License',
   'RPSL-1.0': 'RealNetworks Public Source License V1.0',
   'RPL-1.5': 'Reciprocal Public License 1.5',
   'RSCPL': 'Ricoh Source Code Public License',
   'SimPL-2.0': 'Simple Public License 2.0',
   'Sleepycat':  'Sleepycat License',
   'SPL-1.0': 'Sun Public License 1.0',
   'Watcom-1.0': 'Sybase Open Watcom Public License 1.0',
   'NCSA': 'University of Illinois/NCSA Open Source License',
   'VSL-1.0': 'Vovida Software License v. 1.0',
   'W3C':  'W3C License',
   'WXwindows': 'wxWindows Library License',
   'Xnet': 'X.Net License',
   'ZPL-2.0':  'Zope Public License 2.0',
   'Zlib': 'zlib/libpng license'].
  collectEntries { license, title ->
    [license,
     [name: "The $title",
      url: "http://opensource.org/licenses/$license"]]
  }

  /**
   * Each closure turns a repository path such as owner/project into the URLs used by the POM and
   * Bintray; darcshub yields only url, so issues, repo and devRepo read as null for that flavor.
   */
  static final def repositoryHosts =
  [github: { repo ->
     [url: "https://github.com/$repo",
      issues: "https://github.com/$repo/issues",
      repo: "scm:git:git://github.com/${repo}.git",
      devRepo: "scm:git:ssh://git@github.com/${repo}.git"]
   },
   bitbucket: { repo ->
     [url: "https://bitbucket.org/$repo",
      issues: "https://bitbucket.org/$repo/issues",
      repo: "scm:hg:https://bitbucket.org/$repo",
      devRepo: "scm:hg:ssh://hg@bitbucket.org/$repo"]
   },
   darcshub: { repo ->
     [url: "http://hub.darcs.net/$repo"]
   }]

  void apply(Project project) {
    p = project
    // Created before afterEvaluate so the build script can fill dorvemex before any of its values are
    // read.
    p.extensions.create("dorvemex", DorvemexExtension)
    p.apply(plugin: "java")
    p.apply(plugin: "maven")

    // Signing is applied only when a key id property is present.
    if (p.hasProperty("signing.keyId")) {
      p.apply(plugin: "signing")
    }

    // True once the signing plugin has added its extension, so archives are signed only in that
    // case.
    if (p.hasProperty("signing")) {
      p.signing { sign p.configurations.archives }
    }
    
    p.jar {
      // Puts LICENSE and every file named in dorvemex.licenses under META-INF/group/name, both read
      // when the jar is built; the same block repeats for each jar this plugin builds.
      into("META-INF/${-> p.group}/${-> p.name}") {
        from(p.projectDir) { include "LICENSE"; include { it.name in licenseFiles() } }
      }
    }
    
    p.task(type: Jar, "sourcesJar") {
      classifier = "sources"
      from p.sourceSets.main.allSource
      into("META-INF/${-> p.group}/${-> p.name}") {
        from(p.projectDir) { include "LICENSE"; include { it.name in licenseFiles() } }
      }
    }
    
    p.artifacts {
      archives p.sourcesJar
    }
    
    // Deferred because dorvemex settings and the doc tasks of other plugins only exist after the
    // build script has been evaluated.
    p.afterEvaluate {
      // An unknown flavor throws IllegalArgumentException here and fails configuration.
      def repoConfig = repositoryConfig(p.dorvemex.repository,
                                        p.dorvemex.repositoryFlavor)
      // Entries may be identifiers or ready maps; an unknown identifier throws.
      def licConfig = p.dorvemex.licenses.collect { licenseConfig(it) }

      def configurePom = { pom ->
        pom.project {
          description = project.description
          // An explicit dorvemex.url wins over the URL derived from the repository.
          url = p.dorvemex.url ?: repoConfig.url
          developers {
            p.dorvemex.developers.each { developer it }
          }
          licenses {
            // Map plus builds a new map, so adding distribution "repo" leaves the shared
            // openSourceLicenses entries unchanged.
            licConfig.each { license(it + [distribution: "repo"]) }
          }
          scm {
            url = repoConfig.url
            connection = repoConfig.repo
            developerConnection = repoConfig.devRepo
          }
        }
      }

      p.install {
        repositories {
          mavenInstaller {
            p.configure(pom, configurePom)
            // Signs the POM before it is deployed, when signing is applied as for the archives.
            beforeDeployment { deployment ->
              if (p.hasProperty("signing")) {
                p.signing.signPom deployment
              }
            }
          }
        }
      }

      // The wrapper task is created only when a version is configured.
      if (p.dorvemex.wrapperVersion != null) {
        p.task(type: Wrapper, "wrapper") { gradleVersion = p.dorvemex.wrapperVersion }
      }

      // Null when the project has no such task, so the check below skips the jar.
      def cljdocTask = findTask("clojuredoc")

      // A doc jar is built only when the doc task has source files to document.
      if (cljdocTask != null && !cljdocTask.inputs.sourceFiles.isEmpty()) {
        if ("bitbucket".equals(p.dorvemex.repositoryFlavor)) {
          p.configure(cljdocTask) {
            // Links source to the release tag; for version 1.2 the base is .../src/v1.2/ and line
            // anchors start with "cl-".
            codox = [srcDirUri: "https://bitbucket.org/${p.dorvemex.repository}/src/v${project.version}/",
                     srcLinenumAnchorPrefix: "cl-"]
          }
        }

        if ("darcshub".equals(p.dorvemex.repositoryFlavor)) {
          p.configure(cljdocTask) {
            codox = [srcDirUri: "http://hub.darcs.net/${p.dorvemex.repository}/browse/src/",
                     srcLinenumAnchorPrefix: ""]
          }
        }
        
        if ("github".equals(p.dorvemex.repositoryFlavor)) {
          p.configure(cljdocTask) {
            // Same tag-based link as for Bitbucket, with GitHub's "L" line anchors.
            codox = [srcDirUri: "https://github.com/${p.dorvemex.repository}/blob/v${project.version}/",
                     srcLinenumAnchorPrefix: "L"]
          }
        }

        // Packages the doc task's output; adding it to archives makes it part of install, signing
        // and Bintray upload.
        def cljdocJar = p.task(type: Jar, "clojuredocJar") {
          classifier = "clojuredoc"
          from cljdocTask.outputs
          into("META-INF/${p.group}/${p.name}") {
            from(p.projectDir) { include "LICENSE"; include { it.name in licenseFiles() } }
          }
        }

        p.artifacts {
          archives cljdocJar
        }
      }

      def groovydocTask = findTask("groovydoc")

      // Same null and empty-source checks as for the Clojure docs.
      if (groovydocTask != null && !groovydocTask.inputs.sourceFiles.isEmpty()) {
        def groovydocJar = p.task(type: Jar, "groovydocJar") {
          classifier = "groovydoc"
          from groovydocTask.outputs
          into("META-INF/${p.group}/${p.name}") {
            from(p.projectDir) { include "LICENSE"; include { it.name in licenseFiles() } }
          }
        }

        p.artifacts {
          archives groovydocJar
        }
      }

      def javadocTask = findTask("javadoc")

      if (!javadocTask.inputs.sourceFiles.isEmpty()) {
        def javadocJar = p.task(type: Jar, "javadocJar") {
          classifier = "javadoc"
          from javadocTask.outputs
          into("META-INF/${p.group}/${p.name}") {
            from(p.projectDir) { include "LICENSE"; include { it.name in licenseFiles() } }
          }
        }
        
        p.artifacts {
          archives javadocJar
        }
      }

      // Bintray is set up only when a user property exists; the key is then read from bintrayKey.
      if (p.hasProperty("bintrayUser")) {
        p.bintray {
          user = project.bintrayUser
          key = project.bintrayKey
          configurations = ["archives"]
          pkg {
            repo = p.dorvemex.bintray.repo
            name = p.name
            desc = p.description
            websiteUrl = p.dorvemex.url ?: repoConfig.url
            issueTrackerUrl = repoConfig.issues
            vcsUrl = repoConfig.url
            licenses = p.dorvemex.licenses
            // Package attributes are passed on only when configured.
            if (p.dorvemex.bintray.containsKey("attributes")) {
              attributes = p.dorvemex.bintray.attributes
            }
            version {
              name = p.version
              // The tag "v" plus version matches the tag the documentation source links point at.
              vcsTag = "v${project.version}"
              if (p.dorvemex.bintray.containsKey("versionAttributes")) {
                attributes = p.dorvemex.bintray.versionAttributes
              }
            }
          }
        }
      }
    }
  }

  /**
   * A map is returned unchanged; a string is looked up in openSourceLicenses and an unknown one
   * throws IllegalArgumentException.
   */
  static licenseConfig(license) {
    if (license instanceof Map) {
      license
    } else {
      def licenseConfig = openSourceLicenses.get(license, null)
      if (licenseConfig != null) {
        licenseConfig
      } else {
        throw new IllegalArgumentException("Unknown license: $license")
      }
    }
  }

  /**
   * A closure flavor is called with repo and must return the same url, issues, repo and devRepo
   * keys; otherwise the flavor names an entry in repositoryHosts, and an unknown name throws.
   */
  static repositoryConfig(repo, flavor) {
    if (flavor instanceof Closure) {
      flavor.call(repo)
    } else {
      def repositoryHost = repositoryHosts.get(flavor, null)
      if (repositoryHost != null) {
        repositoryHost.call(repo)
      } else {
        throw new IllegalArgumentException("Don't know repo flavor: $flavor")
      }
    }
  }

  // The file names among dorvemex.licenses; a ready map names no file.
  def licenseFiles() {
    p.dorvemex.licenses.findAll { !(it instanceof Map) }*.toString()
  }

  // Returns the named task of the project, or null if there is none.
  def findTask(task) {
    try {
      // Indexing tasks by a missing name throws UnknownTaskException, which is turned into null.
      p.tasks[task]
    } catch (UnknownTaskException e) {
      null
    }
  }
}
