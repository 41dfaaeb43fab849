/*
 * Part of the stand-in fund server (see FundServer): Account and loans (getAccountInfo, getLoanList, getRenderMoney, loanCal).
 */
package fundserver;

class AccountApi {
	static void register(FundServer server) {
	}
}
