/*
 * Another name for the icon provider, so both names reach one object.
 */
package unnamed

typealias IconLoader = IconProvider
