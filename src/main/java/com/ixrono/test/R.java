package com.ixrono.test;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int alarmType=2130968614;
		public static final int fontName=2130968742;
		public static final int imageId=2130968770;
		public static final int imgGravity=2130968771;
		public static final int keyPadVisible=2130968781;
		public static final int titleText=2130968930;

		private attr() {
		}
	}
	public static final class drawable {
		public static final int btn_door_default=2131230811;
		public static final int btn_door_press=2131230812;
		public static final int btn_door_selector=2131230813;
		public static final int btn_favorite=2131230814;
		public static final int btn_opendoor=2131230815;
		public static final int btn_opendoor_p=2131230816;
		public static final int btn_phone_answer_pressed=2131230817;
		public static final int btn_phone_decline_pressed=2131230818;
		public static final int dark_circle=2131230838;
		public static final int ic_call_door=2131230960;
		public static final int ic_call_door_p=2131230961;
		public static final int ic_contact_picture=2131230983;
		public static final int ic_favorite=2131231088;
		public static final int ic_favorite_d=2131231089;
		public static final int ic_favorite_p=2131231090;
		public static final int ic_horizontal_line=2131231097;
		public static final int ic_phone_answer=2131231126;
		public static final int ic_phone_decline=2131231127;
		public static final int ic_phone_pressed=2131231128;
		public static final int ic_vertical_line=2131231184;
		public static final int phone_answer=2131231297;
		public static final int phone_decline=2131231298;

		private drawable() {
		}
	}
	public static final class id {
		public static final int GridLayout1=2131296259;
		public static final int btnAccept=2131296299;
		public static final int btnClose=2131296306;
		public static final int btnOpenDoor=2131296319;
		public static final int btnReject=2131296321;
		public static final int btnSip=2131296323;
		public static final int btnStart=2131296324;
		public static final int btnStop=2131296326;
		public static final int captureVolume=2131296333;
		public static final int glView=2131296381;
		public static final int imageView2=2131296395;
		public static final int imageView3=2131296396;
		public static final int imgContact=2131296402;
		public static final int imgFavorite=2131296404;
		public static final int imgLogo=2131296414;
		public static final int lblCallInfo=2131296429;
		public static final int lblDescription=2131296431;
		public static final int lblInfo=2131296433;
		public static final int lblIpAddress=2131296434;
		public static final int lblLocalIpAddress=2131296435;
		public static final int lblTime=2131296438;
		public static final int linearLayout=2131296443;
		public static final int linearLayout2=2131296445;
		public static final int lstContact=2131296449;
		public static final int lyDoorControl=2131296460;
		public static final int mmsVideoView=2131296480;
		public static final int playerVolume=2131296501;
		public static final int relativeLayout=2131296527;
		public static final int textView=2131296581;
		public static final int textView2=2131296582;
		public static final int txtCapture=2131296607;
		public static final int txtClockDay=2131296610;
		public static final int txtClockDayStr=2131296611;
		public static final int txtClockMount=2131296612;
		public static final int txtClockTime=2131296613;
		public static final int txtDoorName=2131296617;
		public static final int txtIpAddress=2131296626;
		public static final int txtLocalIpAddress=2131296628;
		public static final int txtPlayer=2131296634;
		public static final int txtUserId=2131296648;
		public static final int txtUserName=2131296649;
		public static final int uiclockcontrol=2131296652;

		private id() {
		}
	}
	public static final class layout {
		public static final int avcamera=2131427356;
		public static final int ly_cedarx=2131427375;
		public static final int ly_opengl=2131427425;
		public static final int pg_call=2131427470;
		public static final int rtpmain=2131427471;
		public static final int ui_addresslist=2131427477;
		public static final int ui_clock=2131427478;
		public static final int ui_contact=2131427479;

		private layout() {
		}
	}
	public static final class string {
		public static final int app_name=2131623968;
		public static final int sip_callbusy=2131624044;
		public static final int sip_callended=2131624045;
		public static final int sip_callerror=2131624046;
		public static final int sip_calling=2131624047;
		public static final int sip_daireno=2131624048;
		public static final int sip_dashboardpage=2131624049;
		public static final int sip_failed=2131624050;
		public static final int sip_incommingcall=2131624051;
		public static final int sip_phonepage=2131624052;
		public static final int sip_ringing=2131624053;
		public static final int sip_security_name=2131624054;
		public static final int sip_securitypage=2131624055;
		public static final int sip_servicepage=2131624056;
		public static final int sip_settingspage=2131624057;
		public static final int sip_title_cancel=2131624058;
		public static final int sip_title_contactlist=2131624059;
		public static final int str_call_opendoor=2131624061;

		private string() {
		}
	}
	public static final class styleable {
		/**
		 * Attributes that can be used with a Options.
		 */
		public static final int[] Options={
			2130968614, 2130968630, 2130968713, 2130968714,
			2130968742, 2130968766, 2130968770, 2130968771,
			2130968781, 2130968930, 2130968944, 2130968945
		};
		public static final int Options_alarmType=0;
		public static final int Options_background=1;
		public static final int Options_downText=2;
		public static final int Options_downTextSize=3;
		public static final int Options_fontName=4;
		public static final int Options_image=5;
		public static final int Options_imageId=6;
		public static final int Options_imgGravity=7;
		public static final int Options_keyPadVisible=8;
		public static final int Options_titleText=9;
		public static final int Options_upText=10;
		public static final int Options_upTextSize=11;

		private styleable() {
		}
	};
}
