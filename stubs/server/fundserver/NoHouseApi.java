/*
 * Part of the stand-in fund server (see FundServer): No-house withdrawal.
 */
package fundserver;

class NoHouseApi {
	static void register(FundServer server) {
	}
}
