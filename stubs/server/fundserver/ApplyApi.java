/*
 * Part of the stand-in fund server (see FundServer): Withdrawal applications, files and the application records.
 */
package fundserver;

class ApplyApi {
	static void register(FundServer server) {
	}
}
