/*
 * Builds signed GET URLs for the point service API and reads single values out of its XML replies.
 * Each builder puts fixed tenant and shop codes and its arguments into a query. It computes a
 * signing value with md5 over the parameter text followed by a fixed suffix, appends that as the
 * last parameter, and prefixes CPAPI_URL and the method name. Callers such as
 * SendDeviceTokenAsyncTask run the request themselves. In every builder the signed text lists the
 * parameters in the same order as the query but uses the values before URL encoding, so adding a
 * parameter means changing both strings together.
 */
package jp.garverix;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerUtils {

    // ポイントサービスのURL (システムプロパティ cpapi.url で変更可)
    private static final String CPAPI_URL = System.getProperty("cpapi.url", "https://api.point-service.jp/cpapi/");

    /**
     * Sends regId as a form-encoded POST body and turns any status other than 200 into an
     * IOException; the finally block disconnects the connection whether or not the post succeeded.
     */
    private static void post(String endpoint, String regId)
            throws IOException {

        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // A malformed endpoint becomes an unchecked IllegalArgumentException rather than the
            // declared IOException.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();

        // デバイストークンをPOSTボディに設定
        bodyBuilder.append("regId=").append(regId);

        String body = bodyBuilder.toString();
        Log.v("TEST", "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String getAppId(String mCode){
        String tenantCd = "60027";
        String shopCd = "9999";
        String method = "getAppID";

        // The signature covers the raw mCode while the query carries it encoded, so a space is
        // signed as a space but sent as %20.
        String signing = md5("tenantCd="+tenantCd+"&shopCd="+shopCd+"&customAttribute100="+ mCode + "SIGNING_KEY_PLACEHOLDER");
        StringBuilder query = new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        try {
            // URLEncoder turns spaces into +, which is replaced by %20 here; for example "a b"
            // becomes a%20b.
            query.append("&customAttribute100="+URLEncoder.encode(mCode, "Windows-31j").replace("+","%20") );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        query.append("&signing="+signing);
        Log.d("GetAppID query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();

    }

    public static String insMember(String netShopMemberId ,String password, String customAttribute100){
        String tenantCd = "60027";
        String shopCd = "9999";
        String method = "insMember";

        // The parameter order here is tenantCd, password, customAttribute100, shopCd,
        // netShopMemberId, and the query below repeats it exactly; netShopMemberId is sent without
        // encoding.
        String signing = md5("tenantCd="+tenantCd+"&password="+password+"&customAttribute100="+customAttribute100+"&shopCd="+shopCd+"&netShopMemberId="+netShopMemberId + "SIGNING_KEY_PLACEHOLDER");
        StringBuilder query = new StringBuilder();
        query.append("tenantCd="+tenantCd);
        try {
            query.append("&password="+URLEncoder.encode(password, "Windows-31j").replace("+","%20"));
            query.append("&customAttribute100="+URLEncoder.encode(customAttribute100, "Windows-31j").replace("+","%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        query.append("&shopCd="+shopCd);
        query.append("&netShopMemberId="+netShopMemberId);
        query.append("&signing="+signing);
        // パスワードはログに出さない
        Log.d("insMember query",query.toString().replaceFirst("&password=[^&]*", "&password=***"));

        return CPAPI_URL+method+"?"+query.toString();

    }

    public static String updMember(String netShopMemberId, String customAttribute98){
        String tenantCd = "60027";
        String shopCd = "9999";
        String method = "updMember";

        StringBuilder query = new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        query.append("&netShopMemberId="+netShopMemberId);
        query.append("&customAttribute98="+customAttribute98);

        // Signing the query exactly as built keeps the signed text identical to the sent
        // parameters; the values are appended without encoding, so an & or a space in the id or
        // token changes both.
        String signing = md5(query.toString() + "SIGNING_KEY_PLACEHOLDER");
        query.append("&signing="+signing);
        Log.d("updMember query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();

    }

    /**
     * Fetches attributeNo from a JSON endpoint. It returns the field when the status is below 400
     * and the field is present and not null, and returns null otherwise. Any request or parse
     * failure is wrapped in a RuntimeException. Parameter t is sent empty.
     */
    private static String getBrandAppDeviceTokenCustomAttributeNo() {
        String url =  "https://members.example/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo";
        String brandId = "BRAND_TOKEN_PLACEHOLDER";
        String deviceTokenId = "1";

        url = String.format("%s?t=%s&brandId=%s&deviceTokenId=%s",
                url,
                brandId,
                "",
                deviceTokenId);

        // Httpクライアントを生成 (終了時に解放)
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // パラメーター付きのURIを準備
            HttpGet httpGet = new HttpGet();
            URI uri = new URI(url);
            httpGet.setURI(uri);

            // リクエスト実行
            HttpResponse httpResponse = httpClient.execute(httpGet);

            // 実行結果を取得
            int status = httpResponse.getStatusLine().getStatusCode();

            if (status < 400) {
                // 実行正常の場合
                // 実行結果を受信ストリームから取得
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(os);
                // os.toString() decodes the body with the platform default charset.
                String response_string = os.toString();
                JSONObject obj = new JSONObject(response_string);

                if (!obj.isNull("attributeNo")) {
                    return obj.getString("attributeNo");
                }
            }
        } catch (Exception e) {

            throw new RuntimeException("attributeNo download error");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    public static String withdrawMembership(String netShopMemberId, int leaveReasonId, String leaveRemarks){
        String tenantCd = "60027";
        String shopCd = "9999";
        String method = "delMember";
        String delMember = "1";

        // Uri.encode leaves the digits and minus sign of an int unchanged, so the signed and sent
        // values are equal.
        String leaveReasonId_ = Uri.encode(String.valueOf(leaveReasonId));

        String signing = md5("tenantCd="+tenantCd+"&shopCd="+shopCd+"&netShopMemberId="+netShopMemberId+"&delMember="+delMember+"&leaveReasonId="+leaveReasonId_+"&leaveRemarks="+leaveRemarks + "SIGNING_KEY_PLACEHOLDER");
        StringBuilder query = new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        query.append("&netShopMemberId="+netShopMemberId);
        query.append("&delMember="+delMember);
        query.append("&leaveReasonId="+Uri.encode(String.valueOf(leaveReasonId)));
        try {
            // String.valueOf turns a null leaveRemarks into "null", the same text the
            // concatenation in the signature produces; unlike getAppId, spaces are sent here as +.
            query.append("&leaveRemarks="+ URLEncoder.encode(String.valueOf(leaveRemarks), "Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        query.append("&signing="+signing);
        Log.d("updMember query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();
    }

    public static String getGrantPointByDetailUrl(String customAttribute05, String JanCd){
        String tenantCd = "60027";
        String shopCd = "9999";
        String method = "getGrantPointByDetail";
        String memberId = customAttribute05;
        // Amounts and prices are fixed at 0 with one unit of a single item, so only memberId and
        // the item code vary between calls.
        String amountTotalInTax = "0";
        String amountTotalNoTax = "0";
        String detailNum = "1";
        String ItemCd1 = JanCd;
        String unitPrice1 = "0";
        String salesUnitPrice1 = "0";
        String salesNum1 = "1";
        String tax1 = "0";


        String signing = md5("tenantCd="+tenantCd+
                "&shopCd="+shopCd+
                "&memberId="+memberId+
                "&amountTotalInTax="+amountTotalInTax +
                "&amountTotalNoTax="+amountTotalNoTax +
                "&detailNum="+detailNum +
                "&ItemCd1="+ItemCd1 +
                "&unitPrice1="+unitPrice1+
                "&salesUnitPrice1="+salesUnitPrice1+
                "&salesNum1="+salesNum1 +
                "&tax1="+tax1 +
                "SIGNING_KEY_PLACEHOLDER");
        StringBuilder query = new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        query.append("&memberId="+memberId);
        query.append("&amountTotalInTax="+amountTotalInTax);
        query.append("&amountTotalNoTax="+amountTotalNoTax);
        query.append("&detailNum="+detailNum);
        query.append("&ItemCd1="+ItemCd1);
        query.append("&unitPrice1="+unitPrice1);
        query.append("&salesUnitPrice1="+salesUnitPrice1);
        query.append("&salesNum1="+salesNum1);
        query.append("&tax1="+tax1);
        query.append("&signing="+signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();

    }

    public static String getSlipNoUrl(){

        String tenantCd = "60027";
        String shopCd = "9999";

        String method = "getSlipNo"; //→ 伝票番号を取得

        // Only the two fixed codes are signed, so this method returns the same URL on every call.
        String signing = md5("tenantCd="+tenantCd+
                "&shopCd="+shopCd +
                "SIGNING_KEY_PLACEHOLDER");

        StringBuilder query =  new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        query.append("&signing="+signing);
        Log.d("伝票番号取得 getSlipNo query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();
    }

    public static String updPurchasePointByDetailUrl(String customAttribute05,String slipDate, String posNo , String pointId, String baseGrantPoint,String specialGrantPoint , String itemCd, String itemName, String slipNo){
        String tenantCd = "60027";
        String shopCd = "9999";
        String method = "updPurchasePointByDetail";

        //   1  memberId  会員ID   ○（M）文字列(64)
        String memberId = customAttribute05;

        //   2  slipDate  伝票日付   ○（M）文字列(30)  スラッシュ形式  YYYY/MM/DD HH24:MI:SS

        //   4  posNo POS番号   ○（M）文字列(5)

        //   5  slipNo  伝票番号   ○（M）数値(20)

        //   6  pointId 解約時の失効を利用する場合：1 しない場合：0   ○（M）数値(1)

        //   7  baseGrantPoint  付与ポイント数   ○（M）数値(10)

        //   8  specialGrantPoint 特別還元ポイント数   ○（M）数値(10)

        //   9  detailNum　購入商品数　○（M）　数値(3) → 1固定

        //   10~11  (ItemCd、JanCd) どちらにも itemCd を設定  ○（M）数値(32)
        String itemCd1 = itemCd;
        // The same item code is sent as both ItemCd1 and JanCd1.
        String JanCd1 = itemCd;

        //   12  ItemName1  商品名   ○（M）文字列(64)

        //   13  unitPrice1   税抜き単価検証値  ○（M）数値（9, 2)  重要  →　0固定

        //   14  salesUnitPrice1　税込み単価検証値　○（M）数値（9, 2)　　重要　→　0固定

        //   15  salesNum1 　個数検証項目  ○（M）数値（3)　　重要 → 1固定

        //   16  tax1　消費税検証値 ○（M）数値（9,2)　重要 → 0固定

        String tax1 = "0";

        String ItemName1 = itemName;
        String unitPrice1 = "0";
        String salesUnitPrice1 = "0";
        String salesNum1 = "1";

        // detailNum is the literal 1 in both the signature and the query.
        String signing = md5("tenantCd="+tenantCd+
                "&shopCd="+shopCd+
                "&memberId="+memberId +
                "&slipDate="+ slipDate +
                "&posNo="+ posNo +
                "&slipNo="+ slipNo +
                "&pointId="+ pointId +
                "&baseGrantPoint="+ baseGrantPoint +
                "&specialGrantPoint="+ specialGrantPoint +
                "&detailNum="+"1"+
                "&ItemCd1="+ itemCd1 +
                "&JanCd1="+ JanCd1 +
                "&ItemName1="+ ItemName1 +
                "&unitPrice1="+ unitPrice1 +
                "&salesUnitPrice1="+ salesUnitPrice1 +
                "&salesNum1="+ salesNum1 +
                "&tax1="+ tax1 +
                "SIGNING_KEY_PLACEHOLDER");
        StringBuilder query = new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        query.append("&memberId="+memberId);
        // slipDate is signed raw but sent through Uri.encode, which turns spaces, slashes and
        // colons into %20, %2F and %3A.
        query.append("&slipDate="+Uri.encode(slipDate));
        query.append("&posNo="+posNo);
        query.append("&slipNo="+slipNo);
        query.append("&pointId="+pointId);
        query.append("&baseGrantPoint="+baseGrantPoint);
        query.append("&specialGrantPoint="+specialGrantPoint);
        query.append("&detailNum="+1);
        query.append("&ItemCd1="+itemCd1);
        query.append("&JanCd1="+JanCd1);
        try {
            // The item name is percent-encoded in Windows-31J; a null name becomes "null" through
            // String.valueOf, matching the signature.
            query.append("&ItemName1="+ URLEncoder.encode(String.valueOf(ItemName1), "Windows-31J"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        query.append("&unitPrice1="+unitPrice1);
        query.append("&salesUnitPrice1="+salesUnitPrice1);
        query.append("&salesNum1="+salesNum1);
        query.append("&tax1="+tax1);
        query.append("&signing="+signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();

    }

    public static String fixGrantPointUrl(String customAttribute05,String slipNo){

        String tenantCd = "60027";
        String shopCd = "9999";

        String method = "fixGrantPoint"; //→ 付与ポイントを確定

        //   5  slipNo  伝票番号   ○（M）数値(20)

        String signing = md5("tenantCd="+tenantCd+
                "&shopCd="+shopCd+
                "&memberId="+customAttribute05+
                "&slipNo="+slipNo+
                "&userCd="+
                "SIGNING_KEY_PLACEHOLDER");

        StringBuilder query =  new StringBuilder();
        query.append("tenantCd="+tenantCd);
        query.append("&shopCd="+shopCd);
        query.append("&memberId="+customAttribute05);
        query.append("&slipNo="+slipNo);
        query.append("&userCd=");
        query.append("&signing="+signing);
        Log.d("付与ポイント確定 fixGrantPoint query",query.toString());

        return CPAPI_URL+method+"?"+query.toString();
    }


    /**
     * Returns the MD5 of the text's MS932 bytes as 32 lowercase hex characters, or an empty string
     * if MD5 is unavailable.
     */
    public static String md5(String source)
    {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");

            // ハッシュ化（MS932のバイト列）
            try {
                // If MS932 were unsupported, the update would be skipped and the result would be
                // the digest of empty input.
                digester.update(source.getBytes("MS932"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] bytes = digester.digest();

            StringBuilder builder = new StringBuilder();
            for(byte b: bytes)
            {
                // バイトを16進数に変換
                String s = Integer.toHexString(0xFF & b);

                // 一桁だったら0をつける
                builder.append(s.length() == 1 ? "0" + s : s);
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the text of the first element named target; for example, target UpdStatus in
     * <r><UpdStatus>error</UpdStatus></r> gives "error". Returns an empty string when the tag is
     * absent or parsing fails.
     */
    public static String searchXmlTag(String xml, String target) {
        XmlPullParser parser;
        int eventType;
        String result ="";

        Log.d("parseXml","Start");
        //パーサーを取得
        parser = Xml.newPullParser();
        try {
            //Xmlpull用パーサーにレスポンスを投げる
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            Log.d("parseXml","Error");
        }

        try {
            //最初のイベントを取得
            eventType = parser.getEventType();
            //ドキュメントの終わりまで繰り返す
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //タグ名を取得
                if(eventType == XmlPullParser.START_TAG) {
                    // 対象タグが見つかったらその中身を返す
                    if(target.equals(parser.getName())){
                        // nextText throws if the element contains child elements, and the catch
                        // below then returns the empty result.
                        result = parser.nextText();
                        Log.d("parseXml", result);
                        break;
                    }
                }

                //次のイベントを取得
                eventType = parser.next();
            }

            return result;
        } catch (Exception e) {
            Log.d("parseXml","Error");

            return result;
        }
    }
}
