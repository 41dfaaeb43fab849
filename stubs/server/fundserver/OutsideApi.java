/*
 * Part of the stand-in fund server (see FundServer): Loans paid in another city.
 */
package fundserver;

class OutsideApi {
	static void register(FundServer server) {
	}
}
