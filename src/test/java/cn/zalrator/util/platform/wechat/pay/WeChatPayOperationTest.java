/*
 * Drives WeChatPayOperation through ordering, querying, payment and refund callbacks, refunds and
 * transfers to a user, against the pay endpoints that StandIns.start() serves. All tests share op,
 * whose certificate path is set in start and which payToUser requires. s.pay.pay marks an order as
 * paid and returns the payment notice that payCallBack parses. Orders persist across tests, so
 * each order number comes from no().
 */
package cn.zalrator.util.platform.wechat.pay;

import static cn.zalrator.util.platform.wechat.base.WeChatPayType.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.javaUtil.StringUtil;
import cn.zalrator.util.platform.wechat.base.WeChatPayAccount;
import cn.zalrator.util.platform.wechat.base.WeChatPayStatus;
import cn.zalrator.util.platform.wechat.base.WeChatPayType;
import cn.zalrator.util.platform.wechat.pay.bean.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.StandIns;

class WeChatPayOperationTest {

	static final String APPID = "wx8a3c5e7d9b1f2a4c", MCH = "1900000109", KEY = "8934e7d15453e97507ef794cf7b0519d",
			PAYER = "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o";

	static StandIns s;

	/**
	 * The field is initialized when the class loads, before start, so setCertPath must run in
	 * start before any test.
	 */
	static WeChatPayOperation op = WeChatPayOperation.build(new WeChatPayAccount(APPID, KEY, MCH));

	@BeforeAll
	static void start() {
		s = StandIns.start();
		op.setCertPath("stubs/apiclient_cert.p12");
	}

	static String no(String prefix) {
		// The nanoTime suffix keeps numbers unique, because a reused out_trade_no is refused.
		return prefix + System.nanoTime();
	}

	static WeChatPayParamsBean order(String no, int fee) {
		return new WeChatPayParamsBean().setBody("Tea").setOut_trade_no(no).setTotal_fee(fee).setSpbill_create_ip("127.0.0.1")
				.setNotify_url("https://shop.example.com/notify").setProduct_id("p1");
	}

	/** WeChat's MD5 sign over the parameters but sign/paySign */
	static String sign(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		// Keys are sorted by the TreeMap. sign, paySign and empty values are skipped, the rest are
		// joined as k=v&, and then key=KEY is appended, hashed and uppercased. For example, {b=2,
		// a=1, sign=x} signs "a=1&b=2&key=...".
		new TreeMap<>(p).forEach((k, v) -> sb.append(k.matches("sign|paySign") || v.isEmpty() ? "" : k + "=" + v + "&"));
		return StringUtil.toMD5(sb + "key=" + KEY).toUpperCase();
	}

	static String error(Executable call) {
		Throwable t = assertThrows(RuntimeException.class, call);
		// A failure can arrive wrapped, so the inner RuntimeException's message is preferred when
		// there is one.
		return t.getCause() instanceof RuntimeException ? t.getCause().getMessage() : t.getMessage();
	}

	@Test
	void payOrderOfEveryType() {
		WeChatPayResultBean r = op.payOrder(scann, order(no("N"), 100));
		// A scan order gives a code URL and no client parameters.
		assertTrue(r.getCode_url().startsWith("weixin://wxpay/bizpayurl?pr="), r.getCode_url());
		assertNull(r.getPay_params());
		assertTrue(op.payOrder(h5, order(no("H"), 100)).getMweb_url().startsWith("https://wx.tenpay.com/"));
		// Both types use trade type JSAPI, and their client parameters are signed under paySign.
		for (WeChatPayType t : new WeChatPayType[] { thePublic, smallApp }) {
			r = op.payOrder(t, order(no("J"), 100).setOpenid(PAYER));
			Map<String, String> p = r.getPay_params();
			assertEquals("JSAPI", r.getTrade_type());
			assertEquals("prepay_id=" + r.getPrepay_id(), p.get("package"));
			assertEquals(APPID, p.get("appId"));
			assertEquals(sign(p), p.get("paySign"));
		}
		// App orders use different keys: prepayid and partnerid, a fixed package, and a sign
		// field.
		r = op.payOrder(appp, order(no("A"), 100));
		Map<String, String> p = r.getPay_params();
		assertEquals(r.getPrepay_id(), p.get("prepayid"));
		assertEquals(MCH, p.get("partnerid"));
		assertEquals("Sign=WXPay", p.get("package"));
		assertEquals(sign(p), p.get("sign"));
		// A JSAPI order without an openid is refused.
		assertThrows(RuntimeException.class, () -> op.payOrder(thePublic, order(no("J"), 100)));
	}

	@Test
	void orderStaysUnpaidUntilTheTestPays() {
		String no = no("Q");
		op.payOrder(scann, order(no, 250).setAttach("cart=7"));
		assertEquals(WeChatPayStatus.NOTPAY, op.queryOrder(no));
		String notice = s.pay.pay(no, PAYER);
		assertEquals(WeChatPayStatus.SUCCESS, op.queryOrder(no));
		WeChatPayCallBackParseBean cb = op.payCallBack(notice);
		assertEquals(no, cb.getOut_trade_no());
		assertEquals(250, cb.getTotal_fee());
		assertEquals(PAYER, cb.getOpenid());
		assertEquals("cart=7", cb.getAttach());
		assertEquals(WeChatPayStatus.SUCCESS, cb.getStatus());
		assertNotNull(cb.getTransaction_id());
		// The notice holds the fee as "[250]". Changing it to "[1]" breaks the signature, and the
		// callback is rejected.
		assertEquals("微信支付签名校验失败", error(() -> op.payCallBack(notice.replace("[250]", "[1]"))));
		assertTrue(op.returnSuccess().contains("<return_code><![CDATA[SUCCESS]]></return_code>"));
		assertEquals("订单不存在", error(() -> op.queryOrder("none")));
	}

	@Test
	void refund() {
		String no = no("R");
		op.payOrder(scann, order(no, 300));
		// A refund before payment is refused with an order state error.
		assertEquals("订单状态错误", error(() -> op.refund(no, no + "a", 300, 100)));
		s.pay.pay(no, PAYER);
		WeChatRefundResultBean r = op.refund(no, no + "b", 300, 100);
		assertEquals(100, r.getRefund_fee());
		// The immediate refund result has no status; the later notification reports SUCCESS.
		assertNull(r.getRefund_status());
		WeChatRefundResultBean n = op.refundCallback(s.pay.refundNotification(no + "b"));
		assertEquals(r.getRefund_id(), n.getRefund_id());
		assertEquals(no, n.getOut_trade_no());
		assertEquals(no + "b", n.getOut_refund_no());
		assertEquals(100, n.getRefund_fee());
		assertEquals(300, n.getTotal_fee());
		assertEquals("SUCCESS", n.getRefund_status());
		// 100 of the 300 has already been refunded, and 100 + 201 = 301 exceeds the order, so the
		// request is refused.
		assertEquals("退款金额大于支付金额", error(() -> op.refund(no, no + "c", 300, 201)));
	}

	@Test
	void payToUser() {
		String no = no("T");
		WeChatPayToUserParamBean p = new WeChatPayToUserParamBean().setPartner_trade_no(no).setOpenid(PAYER).setAmount(500)
				.setDesc("奖金").setSpbill_create_ip("127.0.0.1");
		WeChatPayToUserResultBean t = op.payToUser(p);
		assertEquals(no, t.getPartner_trade_no());
		assertNotNull(t.getPayment_no());
		assertEquals(0, op.queryPayToUser(no)); // PROCESSING
		// A new operation without setCertPath cannot transfer to a user.
		assertEquals("未指定退款签名文件路径",
				error(() -> WeChatPayOperation.build(new WeChatPayAccount(APPID, KEY, MCH)).payToUser(p)));
	}

	@Test
	void refusedRequests() {
		// Changing '8' to '9' alters the key, so the server's signature check fails.
		WeChatPayOperation wrongKey = WeChatPayOperation.build(new WeChatPayAccount(APPID, KEY.replace('8', '9'), MCH));
		assertEquals("签名错误", error(() -> wrongKey.payOrder(scann, order(no("W"), 100))));
		assertEquals("缺少参数body", error(() -> op.payOrder(h5, order(no("W"), 100).setBody(null))));
		String no = no("D");
		op.payOrder(h5, order(no, 100));
		// Reusing an order number is refused.
		assertEquals("商户订单号重复", error(() -> op.payOrder(h5, order(no, 100))));
	}
}
