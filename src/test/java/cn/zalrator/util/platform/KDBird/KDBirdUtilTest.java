/*
 * Queries tracking data through KDBirdUtil, using credentials from the "kdniao" entry of the data
 * that StandIns.start() provides. The tests check a known waybill's state and ordered trace list.
 * They also show that an unknown waybill and a wrong AppKey come back as a bean with success false
 * and a reason, not as an exception.
 */
package cn.zalrator.util.platform.KDBird;

import static org.junit.jupiter.api.Assertions.*;

import cn.zalrator.util.platform.KDBird.bean.KDBirdLogisticsInfoBean;
import com.alibaba.fastjson.JSONObject;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandIns;

class KDBirdUtilTest {
	static JSONObject acc;

	@BeforeAll
	static void start() {
		// One start per class, and the account object is shared by both tests.
		acc = StandIns.start().data.getJSONObject("kdniao");
	}

	@Test
	void queryGivesStateAndEveryTraceInOrder() {
		KDBirdLogisticsInfoBean b = KDBirdUtil.build(acc.getString("EBusinessID"), acc.getString("AppKey")).queryImmediate("SF", "SF1100200300400");
		assertTrue(b.getSuccess());
		assertEquals("3", b.getState());
		assertEquals("SF1100200300400", b.getLogisticCode());
		// Joining the traces pins their order. A trace with no remark shows "null" through string
		// concatenation.
		assertEquals("2026-12-01 09:12:00|顺丰速运 已收取快件 [深圳南山营业点]|null,2026-12-01 21:40:00|快件已发往 [上海浦东中转场]|航空件,2026-12-02 14:05:00|已签收，签收人：本人|null",
				b.getInfo().stream().map(t -> t.getAcceptTime() + "|" + t.getAcceptStation() + "|" + t.getRemark()).collect(Collectors.joining(",")));
	}

	@Test
	void unknownOrderAndWrongKeyFail() {
		KDBirdLogisticsInfoBean b = KDBirdUtil.build(acc.getString("EBusinessID"), acc.getString("AppKey")).queryImmediate("SF", "SF000");
		assertFalse(b.getSuccess());
		assertNotNull(b.getReason());
		assertTrue(b.getInfo().isEmpty());
		// With the wrong key, the reason reports a failed signature check and no state is filled
		// in.
		b = KDBirdUtil.build(acc.getString("EBusinessID"), "wrong-key").queryImmediate("SF", "SF1100200300400");
		assertFalse(b.getSuccess());
		assertEquals("数据签名验证失败", b.getReason());
		assertNull(b.getState());
	}
}
