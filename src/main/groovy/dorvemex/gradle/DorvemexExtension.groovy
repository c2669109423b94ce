/*
 * Holds untyped defaults for the dorvemex build settings, which a buildscript can overwrite property
 * by property.
 */
package dorvemex.gradle

/**
 * This class encapsulates the <em>dorvemex</em> extension object as exposed in
 * the buildscript.
 *
 * @param developers The list of developers for the project as maps.
 *
 * @param repositoryFlavor The type of repository as string.
 *
 * @param repository The path of the repository as string.
 *
 * @param licenses The license names of this project as list of strings.
 *
 * @param url The URL where to find further information about this project
 * as string.
 *
 * @param wrapperVersion The gradle version as string to be used to build this
 * project.
 *
 * @param bintray The bintray configuration as map.
 */
class DorvemexExtension {
	/**
	 * Defaults to a one-element list whose single map carries id, name and email keys.
	 */
	def developers = [
		[id:    "jdoe",
		 name:  "Jane Doe",
		 email: "jdoe@mail.example"]]
	def repositoryFlavor = "bitbucket"
	/**
	 * Stays null until the buildscript assigns it; url and wrapperVersion likewise start null.
	 */
	def repository = null
	def licenses = ["EUPL-1.1"]
	def url = null
	def wrapperVersion = null
	/**
	 * Starts as an empty map rather than null.
	 */
	def bintray = [:]
}
