/*
 * Builds the extra HTTP headers sent with requests, carrying auth, app, build and KPI details.
 * Subclasses supply only the push token.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.dorravel.framework.maidengine.model.info.AppInfo;
import jp.dorravel.framework.maidengine.model.info.AuthInfo;
import jp.dorravel.framework.maidengine.model.info.BuildInfo;
import jp.dorravel.framework.maidengine.model.info.KpiInfo;
import jp.dorravel.framework.maidengine.util.AppLog;

public abstract class NetworkClientSetting {

	private Context mContext;
	
	public NetworkClientSetting(Context context) {
		mContext = context;
	}
	
	public Map<String, String> getAdditionalHttpHeaders(Map<String, String> existing_headers) {
		// A supplied map is filled in place and returned, while null gets a new HashMap. Keys
		// already present are overwritten by the same names below.
		Map<String, String> additional_http_headers = existing_headers;
		if(additional_http_headers == null) {
			additional_http_headers = new HashMap<String, String>();
		}
		// Auth state is loaded, updated and saved before it is encrypted. The header therefore
		// carries the updated state, and each call also writes that state back.
		AuthInfo auth_info = AuthInfo.load(getContext());
		auth_info.update();
		auth_info.save();
		String authorization = auth_info.toEncryptedJson();
		
		AppInfo app_info = new AppInfo(getContext());
		BuildInfo build_info = new BuildInfo();
		KpiInfo kpi_info = new KpiInfo(getContext());
		additional_http_headers.put("X-Yoga-UUID", auth_info.getUuid());
		additional_http_headers.put("X-Yoga-Authorization", authorization);
		additional_http_headers.put("X-Package-Name", app_info.package_name);
		additional_http_headers.put("X-Version-Code", String.valueOf(app_info.version_code));
		additional_http_headers.put("X-Version-Name", app_info.version_name);
		additional_http_headers.put("X-Build-Info", build_info.toString());
		additional_http_headers.put("X-Yoga-Request-From", "native");
		additional_http_headers.put("X-Yoga-Kpi-ID", kpi_info.getKpiId());
		String push_token = getPushToken();
		// The push token header is added only when the subclass returns non-null; every other
		// header is always set.
		if(push_token != null) {
			additional_http_headers.put("X-Push-Token", push_token);
		}
		AppLog.logd("[client_setting] authInfo : %s", auth_info.toString());
		AppLog.logd("[client_setting] appInfo : %s", app_info.toString());
		
		return additional_http_headers;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	abstract public String getPushToken();
}
