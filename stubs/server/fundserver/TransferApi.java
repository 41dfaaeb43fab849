/*
 * Part of the stand-in fund server (see FundServer): Automatic-transfer renewal and cancellation.
 */
package fundserver;

class TransferApi {
	static void register(FundServer server) {
	}
}
