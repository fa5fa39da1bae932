/*
 * The icon provider under another name, with the same icons and calls.
 */
package unnamed

typealias IconRegistry = IconProvider
