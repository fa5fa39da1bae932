/*
 * Gives DataSource a second name, BiDataSource; both names denote the same type.
 */
package unnamed

typealias BiDataSource = DataSource
