/*
 * Login screen whose fields and checkboxes are prefilled from SharedPreferenceUtil. When
 * auto-login is set, it logs in at once unless the intent extra "switch" is true. login checks the
 * fields, then waitLogin shows a dialog and runs execLogin on a worker thread. The handler then
 * reads uid on the UI thread to decide success. execLogin tries the server when online, saves the
 * user locally, and falls back to the local database.
 */
package us.obdatia.frm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import us.obdatia.core.NetImpl;
import us.obdatia.utils.CommUtils;
import us.obdatia.utils.JSONUtils;
import us.obdatia.utils.SharedPreferenceUtil;

public class LoginActivity extends Activity{
	@SuppressWarnings("unused")
	private final String LOG_TAG = "Log_LoginActivity";
	
	private EstudyAndroidApp app  = null;
	EditText edtUser;
	EditText edtPwd;
	SharedPreferenceUtil spUtil;
	
	private String email;
	private String sPwd;
	
	/**
	 * True only for logins started by the button, so auto-login never rewrites stored preferences.
	 */
	private boolean needRefresh = false;
	
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);		
		app = (EstudyAndroidApp)this.getApplication();
		edtUser = (EditText) findViewById(R.id.edtxt_account);
		edtPwd = (EditText) findViewById(R.id.edtxt_pwd);
		
		//取推荐用户名
		spUtil = new SharedPreferenceUtil(this);
		boolean bAutoLogin = spUtil.isAutoLogin();
		String storedUserName = spUtil.getRecentUserName();
		String storedUserPwd = spUtil.getRecentUserPwd();		
		if(!CommUtils.isNULL(storedUserName))
			edtUser.setText(storedUserName);
		
		// The stored password is shown when either auto-login or remember-password is set.
		if(bAutoLogin || spUtil.isRememberPwd())
			edtPwd.setText(storedUserPwd);
		
		((CheckBox)findViewById(R.id.chk_savepwd)).setChecked(spUtil.isRememberPwd());
		((CheckBox)findViewById(R.id.chk_autologin)).setChecked(spUtil.isAutoLogin());
		
		needRefresh = false;
		//set listener for button, also for when auto login fails
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				needRefresh = true;
				email = edtUser.getText().toString();
				sPwd = edtPwd.getText().toString();					
				
				login();				
			}
		});
		// The "switch" extra suppresses auto-login so another account can be entered.
		if(bAutoLogin && !getIntent().getBooleanExtra("switch", false))
		{
			email = storedUserName;
			sPwd = storedUserPwd;
			login();
		}
	}
	
	/**
	 * Runs after execLogin. initUserConfig must precede the home screen, which reads the learned
	 * lesson.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
			
			if(CommUtils.isNULL(uid))
				Toast.makeText(LoginActivity.this, "用户名或密码错误!", Toast.LENGTH_SHORT).show();
			else
			{
				Toast.makeText(LoginActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
				//初始化学习状态				
				app.initUserConfig();
				Intent intent = new Intent(LoginActivity.this, HomePageActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}
		};
	};
	
	private void waitLogin() {
		pd = ProgressDialog.show(LoginActivity.this, null, "正在登录"); 
		new Thread() {
			public void run() {
				execLogin();				
				handler.sendEmptyMessage(0);
			};			
		}.start();
		
	}
	
	/**
	 * Written by the worker thread and read by the handler after its message. On a server login it
	 * holds the raw JSON reply.
	 */
	private String uid;
	private void login() {
		if(email==null||"".equals(email))
		{
			Toast.makeText(this, "请填写用户名!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(sPwd==null||"".equals(sPwd))
		{
			Toast.makeText(this, "请填写密码!", Toast.LENGTH_SHORT).show();
			return;
		}	
		waitLogin();
	}
	
	private void execLogin()
	{
		if(needRefresh)
		{
			// Checkbox states are saved before the network call, so they persist even if login
			// fails.
			spUtil.setAutoLogin(((CheckBox)findViewById(R.id.chk_autologin)).isChecked());
			boolean bRememberPwd = ((CheckBox)findViewById(R.id.chk_savepwd)).isChecked();
			spUtil.setRememberPwd(bRememberPwd);
			spUtil.setRecentUserName(email);
			if(bRememberPwd)
				spUtil.setRecentUserPwd(sPwd);
		}
		
		if(CommUtils.isOnline(LoginActivity.this)){
			//online
			Map<String,String> user = new HashMap<String,String>();
			user.put("email", email);
			user.put("pwd", sPwd);
			uid = NetImpl.loginRemote(user);
			if(!CommUtils.isNULL(uid))
			{
				// The uid and nickname from the reply are stored together with the entered email
				// and password.
				Map<String, String> userInfo = JSONUtils.decodeJSONString(uid);
				user.put("uid", userInfo.get("uid"));
				user.put("nickname", userInfo.get("nickname"));
				app.getDBImpl().updateUser(user);
			}
		}
		//offline
		if(CommUtils.isNULL(uid))
			uid = app.getDBImpl().loginLocal(email, sPwd);		
	}
}
