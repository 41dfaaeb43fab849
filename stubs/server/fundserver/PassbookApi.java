/*
 * Part of the stand-in fund server (see FundServer): Money passbooks.
 */
package fundserver;

class PassbookApi {
	static void register(FundServer server) {
	}
}
