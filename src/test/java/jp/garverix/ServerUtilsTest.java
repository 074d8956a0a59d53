/*
 * Checks the URLs that ServerUtils builds. getAppId signs its query and percent-encodes Japanese
 * as Windows-31J. insMember and updPurchasePointByDetailUrl keep reserved characters, and the slip
 * date's spaces and slashes, intact when the URL is parsed back. searchXmlTag returns the text of
 * the first matching tag, or an empty string.
 */
package jp.garverix;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilsTest {

	@Test
	public void requestIsSignedOverItsParametersAndSendsJapaneseAsWindows31J() {
		String url = ServerUtils.getAppId("店舗 A");
		// MD5 of the MS932 bytes of "tenantCd=60027&shopCd=9999&customAttribute100=店舗 A" and the signing key
		assertEquals(System.getProperty("cpapi.url") + "getAppID?tenantCd=60027&shopCd=9999"
				+ "&customAttribute100=%93%58%95%DC%20A&signing=5a100af5195d4952b779b828244ca2aa", url);
	}

	@Test
	public void passwordAndSlipDateReachTheServerAsGiven() {
		Uri insMember = Uri.parse(ServerUtils.insMember("M001", "a&b=c+d %", "A"));
		assertEquals("a&b=c+d %", insMember.getQueryParameter("password"));
		assertEquals("A", insMember.getQueryParameter("customAttribute100"));
		String updPurchasePoint = ServerUtils.updPurchasePointByDetailUrl("M001", "2026/12/18 10:20:30", "1", "0", "10", "0", "4901234567894", "Item", "12");
		assertEquals("2026/12/18 10:20:30", Uri.parse(updPurchasePoint).getQueryParameter("slipDate"));
		// URI.create throws on an illegal character such as an unescaped space, so this line
		// checks that the whole URL is encoded.
		URI.create(updPurchasePoint);
	}

	@Test
	public void searchXmlTagGivesTheTextOfTheFirstTagOrEmpty() {
		String xml = "<?xml version=\"1.0\"?><Result><InsStatus>ok</InsStatus><UpdStatus>error</UpdStatus></Result>";
		assertEquals("error", ServerUtils.searchXmlTag(xml, "UpdStatus"));
		assertEquals("", ServerUtils.searchXmlTag(xml, "Dummy"));
		assertEquals("", ServerUtils.searchXmlTag("not xml", "UpdStatus"));
	}
}
