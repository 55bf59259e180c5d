/*
 * Shows a fixed user-responsibilities and third-party license text in a WebView and hands the
 * user's choice back to the caller as the activity result. onCreate builds the HTML inline, loads
 * it with zoom enabled, and wires the Accept and Decline buttons to one shared listener. Accept
 * sets RESULT_OK and Decline sets RESULT_CANCELED, and each then finishes the activity. The search
 * key is swallowed so no search UI can open over the agreement. Nothing is stored here, so the
 * caller must start this screen for a result and record acceptance itself.
 */
package tds.statref;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Leaving with the back key finishes without any setResult call, so the caller then receives
 * Android's default RESULT_CANCELED, the same outcome as pressing Decline.
 */
public class EulaActivity extends Activity {

	/**
	 * Runs on every creation of the activity, including recreations, so the HTML string is rebuilt
	 * and reloaded each time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass call here and throws if it is skipped, so it stays
		// first.
		super.onCreate(savedInstanceState);
		
		// Logged on each creation, so a recreated activity counts the screen view again.
		Tracker.logScreen(TrackerConfig.DEFAULT);
		
		// The layout must be inflated before any findViewById call; otherwise the lookups return
		// null and the first use of the WebView throws a NullPointerException.
		setContentView(R.layout.eula_screen);
		// The view with id wvEula must really be a WebView in eula_screen, or this cast throws
		// ClassCastException.
		WebView wv = (WebView)findViewById(R.id.wvEula);
		// The text is HTML, so CRLF breaks render as plain spaces. Only the br, h2 and h3 tags
		// start new lines. Symbols stay as entities such as &reg;, &quot; and &apos;, and a
		// literal double quote needs the Java escape \". Because loadData is called without
		// base64, a '#' or '%' added to this text can cut off or garble what is shown.
		String data = "<html>\r\n<body>\r\n"
				+" <h2>STAT!REF&reg; User Responsibilities</h2>\r\n"
				+" \r\n"
				+"  User Responsibilities(&quot;UR&quot;) govern your use of <b>Acme Reference Works</b>&apos; \r\n"
				+"  (&quot;ARW&quot;) STAT!Ref&reg; program, a collection of medical information and drug \r\n"
				+"  information designed exclusively for reference.\r\n"
				+"  You are authorized to use STAT!Ref&reg; in accordance with the license agreement \r\n"
				+"  (&quot;Agreement&quot;) executed by you or your company, and your use is subject to the \r\n"
				+"  terms and conditions of the Agreement and this UR. You agree to comply with the \r\n"
				+"  operating policies set forth herein (as they may be amended by ARW from time to \r\n"
				+"  time), which are the rules that govern your activity in connection with \r\n"
				+"  STAT!Ref&reg;.\r\n"
				+" <br /><br /> \r\n"
				+"  PLEASE READ THIS UR CAREFULLY BEFORE ACCESSING OR USING STAT!REF&reg;.\r\n"
				+"  BY ACCESSING OR USING STAT!REF&reg; YOU AGREE TO BE BOUND BY THE TERMS \r\n"
				+"  AND CONDITIONS SET FORTH BELOW. IF YOU DO NOT WISH TO BE BOUND BY THESE TERMS \r\n"
				+"  AND CONDITIONS, YOU MAY NOT ACCESS OR USE STAT!REF&reg;. ARW MAY MODIFY THIS UR AT \r\n"
				+"  ANY TIME, AND SUCH MODIFICATIONS SHALL BE EFFECTIVE IMMEDIATELY UPON POSTING OF \r\n"
				+"  THE MODIFIED UR. YOU AGREE TO REVIEW THE UR PERIODICALLY TO BE AWARE OF SUCH \r\n"
				+"  MODIFICATIONS AND YOUR CONTINUED ACCESS OR USE OF STAT!REF&reg; SHALL BE DEEMED \r\n"
				+"  YOUR CONCLUSIVE ACCEPTANCE OF THE MODIFIED UR.\r\n"
				+"\r\n"
				+" <h3>Copyright and Restrictions</h3>\r\n"
				+"\r\n"
				+"  Except for material in the \r\n"
				+"  public domain under United States copyright law, all material contained in \r\n"
				+"  STAT!Ref&reg; (including without limitation all content, software and code) is \r\n"
				+"  protected by United States and foreign copyright laws. Except as otherwise \r\n"
				+"  expressly provided in this UR, you may not, in whole or in part: (a) copy, \r\n"
				+"  distribute, transmit, display, perform, reproduce, publish, modify, rewrite, \r\n"
				+"  create derivative works from, transfer or sell any material contained in \r\n"
				+"  System; (b) reverse-engineer, disassemble, decompile, transcribe, store in a \r\n"
				+"  retrieval system, translate into any language or computer language, or \r\n"
				+"  retransmit the System in any form or by any means (electronic, mechanical, \r\n"
				+"  photoreproduction, recordation or otherwise); (c) use, rent, loan, sub-license, \r\n"
				+"  lease, distribute or attempt to grant other rights to the System to third \r\n"
				+"  parties; or (d) use the System to act as a service bureau or application \r\n"
				+"  service provider, or to permit remote access to the System by any kind to any \r\n"
				+"  third party.You may copy, save, and print information from the System.\r\n"
				+"  Nothing in this UR shall give you the right or license to use any trademarks \r\n"
				+"  used in connection with STAT!Ref&reg;, including without limitation &quot;Acme Reference \r\n"
				+"  Works&quot; and &quot;STAT!Ref&quot; and any marks of ARW&apos;s providers and suppliers.\r\n"
				+"\r\n"
				+" <h3>Use of STAT!Ref&reg;:</h3>\r\n"
				+" \r\n"
				+"  STAT!REF&reg; IS PROVIDED ON AN &quot;AS IS&quot; BASIS.ARW \r\n"
				+"  MAKES NO WARRANTIES, EITHER EXPRESS OR IMPLIED, REGARDING THE SYSTEM AND \r\n"
				+"  EXPRESSLY DISCLAIMS THE IMPLIED WARRANTIES OF MERCHANTABILITY, FITNESS FOR A \r\n"
				+"  PARTICULAR PURPOSE AND NON-INFRINGEMENT. ARW does not represent, warranty or \r\n"
				+"  guaranty the use or the results of the use or operation of the System in terms \r\n"
				+"  of accuracy, reliability of information or otherwise.\r\n"
				+"  You recognize that the System is to be used as only a reference aid. The \r\n"
				+"  System is not a substitute for the exercise of professional judgment by you.\r\n"
				+"  You acknowledge that medicine is an ever-changing science and because of the \r\n"
				+"  possibility of human error or changes in medical science, you understand that \r\n"
				+"  you must confirm the information in the System through independent sources.\r\n"
				+"  With respect to information regarding drug doses contained in the \r\n"
				+"  System, you must confirm through independent sources that changes have not been \r\n"
				+"  made in the recommended dosages or in the contraindication\r\n"
				+"  for administration, particularly in connection with new or infrequently \r\n"
				+"  used drugs.\r\n"
				+"  ARW shall have no liability \r\n"
				+"  resulting from your use of or reliance on any information, whether correct or \r\n"
				+"  incorrect, including, without limitation, drug doses and treatment suggestions, \r\n"
				+"  contained in the System.\r\n"
				+"\r\n"
				+" <br /><br />\r\n"
				+"  IN NO EVENT SHALL ARW BE LIABLE FOR ANY INDIRECT, \r\n"
				+"  CONSEQUENTIAL, SPECIAL OR INCIDENTAL DAMAGES WHATSOEVER, INCLUDING, WITHOUT \r\n"
				+"  LIMITING THE FOREGOING, LOSSES ARISING OUT OF YOUR USE OF OR INABILITY TO USE \r\n"
				+"  THE SYSTEM, AND FOR ANY CAUSE OF ACTION, INCLUDING CONTRACT, TORT (INCLUDING \r\n"
				+"  NEGLIGENCE) OR OTHERWISE, EVEN IF ARW HAS BEEN ADVISED OF THE POSSIBILITY OF \r\n"
				+"  SUCH DAMAGES.ANY DAMAGES ARISING UNDER \r\n"
				+"  THE AGREEMENT OR THIS UR OR THE USE OF THE SYSTEM THAT ARW IS REQUIRED TO PAY \r\n"
				+"  FOR ANY PURPOSE WHATSOEVER, INCLUDING WITHOUT LIMITATION, CONTRACT, TORT \r\n"
				+"  (INCLUDING NEGLIGENCE) OR OTHERWISE, SHALL BE LIMITED TO THE LICENSE FEES \r\n"
				+"  ACTUALLY PAID BY YOU OR YOUR COMPANY TO ARW UNDER THIS AGREEMENT.\r\n"
				+"  SOME STATES DO NOT ALLOW THE EXCLUSION OR LIMITATION OF LIABILITY FOR \r\n"
				+"  CONSEQUENTIAL OR INCIDENTAL DAMAGES, SO THE ABOVE LIMITATION MAY NOT APPLY TO \r\n"
				+"  YOU UNDER THE LAWS OF THOSE STATES.\r\n"
				+"  No action, regardless of form, arising out of any transaction under this \r\n"
				+"  Agreement, may be brought by you more than one year after you have knowledge of \r\n"
				+"  the occurrence which gives rise to the cause of such action.\r\n"
				+"\r\n"
				+" <h3>Indemnification:</h3>\r\n"
				+" \r\n"
				+"  You agree to indemnify and \r\n"
				+"  hold harmless ARW and its officers, directors, employees, consultants, agents \r\n"
				+"  and anyone providing information or software used in STAT!Ref&reg; from any and all \r\n"
				+"  claims resulting from or incidental to your use or operation of STAT!Ref&reg;.\r\n"
				+"\r\n"
				+" <h3>Third Party Rights:</h3>\r\n"
				+"\r\n"
				+"  The provisions of sections above titled <u>Copyright and Restrictions</u>, <u>Use of \r\n"
				+"  STAT!Ref&reg;</u> and <u>Indemnification</u> are for the benefit of ARW and its \r\n"
				+"  officers, directors, employees, agents, licensors, suppliers, and any third \r\n"
				+"  party information providers or suppliers to STAT!Ref&reg;. Each of these \r\n"
				+"  individuals or entities shall have the right to assert and enforce those \r\n"
				+"  provisions directly against you on its own behalf.\r\n"
				+" \r\n"
				+" <h3>Term and Termination:</h3>\r\n"
				+"\r\n"
				+"  This term of this UR shall run concurrently with the term of the Agreement under \r\n"
				+"  which you and/or your company is licensed to use STAT!Ref&reg;.\r\n"
				+"  This UR shall automatically terminate upon termination of the Agreement. \r\n"
				+"  Upon such termination, you may no longer use STAT!Ref&reg;.\r\n"
				+"  The provisions of the sections titled <u>Copyright and Restrictions</u>, <u>Use \r\n"
				+"  of STAT!Ref&reg;</u>, <u>Indemnification</u>, <u>Third Party Rights</u> and <u>Miscellaneous</u>\r\n"
				+"  shall survive any termination of this Agreement.\r\n"
				+" \r\n"
				+" <h3>Miscellaneous:</h3>\r\n"
				+" \r\n"
				+"  This UR shall be governed and construed in accordance with the laws of the State of \r\n"
				+"  Wyoming. You agree that any legal action or proceeding between you and ARW for \r\n"
				+"  any purpose concerning this UR or the parties&apos; obligations hereunder shall be \r\n"
				+"  brought exclusively in a federal or state court of competent jurisdiction \r\n"
				+"  sitting in Teton County, Wyoming. Any \r\n"
				+"  cause of action or claim you may have with respect to STAT!Ref&reg; must be \r\n"
				+"  commenced within one (1) year after the claim or cause of action arises or such \r\n"
				+"  claim or cause of action is barred. ARW&apos;s failure to insist upon or enforce \r\n"
				+"  strict performance of any provision of this UR shall not be construed as a \r\n"
				+"  waiver of any provision or right. Neither the course of conduct between the \r\n"
				+"  parties nor trade practice shall act to modify any provision of this Agreement. \r\n"
				+"  ARW may assign its rights and duties under this UR to any party at any time \r\n"
				+"  without notice to you. In the event of a \r\n"
				+"  direct conflict between this UR and the Agreement, the terms and conditions of \r\n"
				+"  the Agreement shall control.\r\n"
				+"\r\n"
				+" <br/>\r\n"
				+" <br/>\r\n"
				+" <hr/>\r\n"
				+" <br/>\r\n"
				+" This product includes software developed by the OpenSSL Project\r\n"
				+" for use in the OpenSSL Toolkit (http://www.openssl.org/)<br/>\r\n"
				+" <br/>\r\n"
				+" The below OpenSSL license applies to those components only.<br/>\r\n"
				+" <br/>\r\n"
				+" <hr/>\r\n"
				+" <br/>\r\n"
				+" OpenSSL License<br/>\r\n"
				+" ---------------<br/>\r\n"
				+" <br/>\r\n"
				+" ===========================<br/>\r\n"
				+" Copyright (c) 1998-2011 The OpenSSL Project.  All rights reserved.<br/>\r\n"
				+" <br/>\r\n"
				+" Redistribution and use in source and binary forms, with or without\r\n"
				+" modification, are permitted provided that the following conditions\r\n"
				+" are met:<br/>\r\n"
				+" <br/>\r\n"
				+" 1. Redistributions of source code must retain the above copyright\r\n"
				+" notice, this list of conditions and the following disclaimer.<br/>\r\n"
				+" <br/>\r\n"
				+" 2. Redistributions in binary form must reproduce the above copyright\r\n"
				+" notice, this list of conditions and the following disclaimer in\r\n"
				+" the documentation and/or other materials provided with the\r\n"
				+" distribution.<br/>\r\n"
				+" <br/>\r\n"
				+" 3. All advertising materials mentioning features or use of this\r\n"
				+" software must display the following acknowledgment:\r\n"
				+" \"This product includes software developed by the OpenSSL Project\r\n"
				+" for use in the OpenSSL Toolkit. (http://www.openssl.org/)\"<br/>\r\n"
				+" <br/>\r\n"
				+" 4. The names \"OpenSSL Toolkit\" and \"OpenSSL Project\" must not be used to\r\n"
				+" endorse or promote products derived from this software without\r\n"
				+" prior written permission. For written permission, please contact\r\n"
				+" openssl-core@openssl.org.<br/>\r\n"
				+" <br/>\r\n"
				+" 5. Products derived from this software may not be called \"OpenSSL\"\r\n"
				+" nor may \"OpenSSL\" appear in their names without prior written\r\n"
				+" permission of the OpenSSL Project.<br/>\r\n"
				+" <br/>\r\n"
				+" 6. Redistributions of any form whatsoever must retain the following\r\n"
				+" acknowledgment:<br/>\r\n"
				+" \"This product includes software developed by the OpenSSL Project\r\n"
				+" for use in the OpenSSL Toolkit (http://www.openssl.org/)\"<br/>\r\n"
				+" <br/>\r\n"
				+" THIS SOFTWARE IS PROVIDED BY THE OpenSSL PROJECT ``AS IS'' AND ANY\r\n"
				+" EXPRESSED OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE\r\n"
				+" IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR\r\n"
				+" PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE OpenSSL PROJECT OR\r\n"
				+" ITS CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL,\r\n"
				+" SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT\r\n"
				+" NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES;\r\n"
				+" LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION)\r\n"
				+" HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT,\r\n"
				+" STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE)\r\n"
				+" ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED\r\n"
				+" OF THE POSSIBILITY OF SUCH DAMAGE.<br/>\r\n"
				+" ===========================<br/>\r\n"
				+" <br/>\r\n"
				+" This product includes cryptographic software written by Jordan Sample\r\n"
				+" (jsample@crypto.example).  This product includes software written by Casey\r\n"
				+" Doe (cdoe@crypto.example).<br/>\r\n"
				+" <br/>\r\n"
				+"\r\n"
				+" </body>\r\n"
				+"</html>";
		// loadData gives the page no base URL, so relative links or images could not resolve; the
		// web addresses in the notice are plain text, not anchors, so nothing here needs one.
		wv.loadData(data, "text/html", "UTF-8");
		// Built-in zoom controls let the user enlarge the long block of small legal print, with
		// pinch or on-screen controls.
		wv.getSettings().setBuiltInZoomControls(true);
		// Zoom support is switched on together with the built-in controls, so the controls
		// actually resize the page.
		wv.getSettings().setSupportZoom(true);
		
		// Both btnAccept and btnDecline must exist in eula_screen; a missing id gives null and
		// setOnClickListener then throws.
		Button btn = (Button)findViewById(R.id.btnAccept);
		// The field initializer for clickListener has already run by the time onCreate starts, so
		// the listener is not null here.
		btn.setOnClickListener(clickListener);
		// The same local variable is reused for the second button; each button keeps its own
		// reference to the shared listener.
		btn = (Button)findViewById(R.id.btnDecline);
		// Both buttons share one listener, which tells them apart by view id in onClick.
		btn.setOnClickListener(clickListener);
		
		// Set after the layout, this hard-coded title replaces any label the activity would
		// otherwise show.
		setTitle("STAT!Ref User Responsibilities");
	}
	
	/**
	 * Overriding this blocks the search overlay for the whole screen, so the user cannot leave the
	 * agreement through search.
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false tells the framework that no search was started.
		return false;
	}
	
	/**
	 * A long press on the search key would otherwise reach the default handling; it is caught here
	 * instead.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Only the search key is intercepted; every other key falls through to the superclass
		// handling.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			// This calls the override above, which starts nothing, so the long press has no
			// visible effect.
			onSearchRequested();
			// Returning true marks the event as consumed, so the superclass never sees it.
			return true;
		}
		// Every key other than search gets the normal Activity long-press behaviour.
		return super.onKeyLongPress(keyCode, event);
	}
	
	/**
	 * Declared as an instance field, so it is created with the activity object before onCreate and
	 * holds an implicit reference to it.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views other than the two buttons match neither branch, so a click on them sets no
			// result and leaves the screen open.
			if(v.getId() == R.id.btnAccept) {
				// The result is set before finish so it is delivered to the caller when the
				// activity closes.
				setResult(Activity.RESULT_OK);
				// Closes the screen so control returns to the caller with the result just set.
				finish();
			} else if(v.getId() == R.id.btnDecline) {
				// Decline sets the same code the back key would leave by default, so the caller
				// cannot tell the two apart.
				setResult(Activity.RESULT_CANCELED);
				// The screen closes at once, so the agreement is not shown again until the caller
				// starts it anew.
				finish();
			}
		}
	};
}
