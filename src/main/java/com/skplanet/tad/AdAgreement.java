package com.skplanet.tad;

import android.content.Context;

import com.skplanet.tad.common.AdSettings;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.SettingsManager;
import com.skplanet.tad.controller.SettingsSaveTask;
import com.skplanet.tad.view.DetailDialog;

/**
* AdAgreement
* 
* 동의 정보를 설정한다.
* 
* <pre>
*	...
*	adAg = new AdAgreement(this);
*	adAg.read();
*	adAg.addFlags(AdAgreement.FLAG_RECEIVE_INFO_AD);
*	adAg.write();
*	...
* </pre> 
*/
public class AdAgreement {
	
	private Context context;
	private int termsFlags = 0;
	private boolean testMode = false;
	/**
	 * Indexed by showDetail: entries 0 to 2 match the first three flags, and entry 3 is used for
	 * every other type.
	 */
	private final String[] policyUrls = { 
			"http://www.policy.example/pinfo/policy/getPersonal"
			, "http://www.policy.example/pinfo/policy/getPersonalUse"
			, "http://m.policy.example/agreements2.asp" 
			, "http://www.policy.example/pinfo/policy/getPush" };
	
	/**
	 * 개인 정보 제공 동의 플래그 
	 */
	public static final int FLAG_PROVIDE_PERSIONAL_INFO = 1;
	
	/**
	 * 개인 정보 수집 및 이용 동의 플래그
	 */
	public static final int FLAG_GATHER_PERSIONAL_INFO  = 2; 
	
	/**
	 * 위치 정보 수집 및 이용 동의 플래그
	 */
	public static final int FLAG_GATHER_LOCATION_INFO   = 4; 
	
	/**
	 * 정보성 광고 수신 동의 플래그
	 */
	public static final int FLAG_RECEIVE_INFO_AD        = 8; 
	
	/**
	 * Guards termsFlags, so that read, write and the flag helpers see one value between threads.
	 */
	private Object lock = new Object();
	
	/**
	 * 컨스트럭터
	 * 
	 * @param context
	 */
	public AdAgreement(Context context) {
		this.context = context;
	}
	
	/**
	 * 테스트 모드를 설정한다.
	 * 
	 * @param testMode 테스트모드 여부
	 */
	public void setTestMode(boolean testMode) {
		Logger.debug("AdAgreement.setTestMode() is called.");
		this.testMode = testMode;
	}

	/**
	 * 이전에 저장된 동의값을 읽어온다.
	 * 기타 함수를 호출하기 전에 호출해야 한다.
	 */
	public void read() {
		synchronized(lock) {
			AdSettings settings = SettingsManager.getInstance(context).loadSettings();
			if (settings == null) {
				// With no stored settings, all consents start cleared.
				this.termsFlags = 0;
				return;
			}
			
			if (settings.getTermsFlag() != null) {
				try {
					// If the stored text is not a number, the previous termsFlags is left as it
					// was.
					this.termsFlags = Integer.parseInt(settings.getTermsFlag());
				} catch (NumberFormatException e) {
					Logger.error("AdAgreement.read(), getTermsFlag, NumberFormatException");
				}
			}
		}
	}
	
	
	/**
	 * 변경된 동의값을 write 한다. FLAG_typeXX 값은 변경된 총합이어야 한다.
	 */
	public void write() {
		synchronized(lock) {
			SettingsSaveTask control = new SettingsSaveTask(context, testMode);
			control.execute(termsFlags);
		}
	}
	
	/**
	 * 현재 설정된 플래그 값가져옴 
	 * @return
	 */
	public int getFlags() {
		synchronized(lock) {
			return this.termsFlags;
		}
	}
	
	/**
	 * FLAG_TYPE_XX 플래그를 추가함 
	 * 이미 설정되어 있다면 아무일도 발생하지 않음. 
	 * @param flag
	 */
	public void addFlags(int flag) {
		synchronized(lock) {
			// OR keeps the flags already set. Adding 8 to 3 gives 11, and adding 8 again still
			// gives 11.
			this.termsFlags |= flag;
		}
	}
	
	/**
	 * pref"에 저장될 값을 set 함
	 * @param flag
	 */
	public void setFlags(int flag) {
		synchronized(lock) {
			// Replaces the whole mask, so it clears any flag that is not in the argument.
			this.termsFlags = flag;
		}
	}
	
	/**
	 * 동의 정보 확인 
	 * @param flag : FLAG_TYPE_XX 중 하나
	 * @return 동의시 true, 미동의시 false
	 */
	public boolean hasFlags(int flag) {
		synchronized(lock) {
			// This is true if any bit of the argument is set. A combined mask such as 6 matches
			// when either 2 or 4 is present.
			return (this.termsFlags & flag) > 0;
		}
	}
	
	/**
	 * 각 동의별 상세 보기를 뛰운다.
	 * @param type : FLAG_TYPE_XX 중 하나
	 */
	public void showDetail(int type) {
		
		String url;
		
		switch(type) {
			case FLAG_PROVIDE_PERSIONAL_INFO:
				url = policyUrls[0];
				break;
			case FLAG_GATHER_PERSIONAL_INFO:
				url = policyUrls[1];
				break;
			case FLAG_GATHER_LOCATION_INFO:
				url = policyUrls[2];
				break;
			// FLAG_RECEIVE_INFO_AD, and any value that is not a single known flag, open the last
			// URL.
			default:
				url = policyUrls[3];
				break;
		}
		
		DetailDialog dialog = new DetailDialog(context, url);
		dialog.show();
	}
}
