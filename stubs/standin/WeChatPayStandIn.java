/* placeholder: filled by its own issue */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class WeChatPayStandIn implements HttpHandler {

	public WeChatPayStandIn(JSONObject config) {
	}

	@Override
	public void handle(HttpExchange ex) {
		StandIns.send(ex, 501, "text/plain", "not yet");
	}
}
