/*
 * Part of the stand-in fund server (see FundServer): Articles (getArticleList, getArticle, getNextArticle and the article pictures).
 */
package fundserver;

class ArticleApi {
	static void register(FundServer server) {
	}
}
