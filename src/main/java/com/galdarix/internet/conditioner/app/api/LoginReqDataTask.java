/*
 * Posts a string body to a URL off the main thread with a caller-given timeout, optionally behind
 * a cancellable progress dialog. doInBackground returns either the stream from
 * ApiClient.timeout_post or the AppException it threw. onPostExecute closes the dialog and passes
 * that result to the LoginRequestInterface according to its type. setProgressMsg has effect only
 * if called before execute, since the message is read in onPreExecute.
 */
package com.galdarix.internet.conditioner.app.api;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class LoginReqDataTask extends AsyncTask<String, Integer, Object> {
	private static final String TAG = LoginReqDataTask.class.getSimpleName();

	private String msg;
	private LoginRequestInterface requestInterface;
	private boolean flag;
	private ProgressDialog progressDialog;
	private WeakReference<Context> mCtx;
	private AppContext app;
	private int timeOut;
	
	/**
	 * When flag is false no dialog is created, so every dialog access is guarded by flag; ctx must
	 * be non-null because mCtx.get() is dereferenced here.
	 */
	public LoginReqDataTask(Context ctx, LoginRequestInterface req, boolean flag, int timeOut) {
		this.mCtx = new WeakReference<Context>(ctx);
		this.app = (AppContext) this.mCtx.get().getApplicationContext();
		this.flag = flag;
		this.timeOut = timeOut;
		if(flag){
			this.progressDialog = new ProgressDialog(ctx);
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// After cancel(true), onPostExecute does not run, so the request interface
					// gets no callback for a cancel.
					LoginReqDataTask.this.cancel(true);
				}
			});
		}
		this.requestInterface = req;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(flag && !this.progressDialog.isShowing()){
			this.progressDialog.show();
			if(null != this.msg) this.progressDialog.setMessage(msg);
		}
	}

	@Override
	protected Object doInBackground(String... params) {
		Object _is = null;
		String url = null;
		String reqStr = null;
		try{
			// Expects params as [url, body]; a missing entry is left null and the post is still
			// attempted.
			url = params[0];
			reqStr = params[1];
		}catch(Exception e){}
		try {
			_is = ApiClient.timeout_post(url, reqStr, this.timeOut);
		} catch (AppException e) {
			_is = e;
			e.printStackTrace();
		}
		return _is;
	}
	
	/**
	 * 判断是否为上传请求
	 * @param url
	 * @return
	 */
	private boolean isUploadReq(String url) {
		if (url == null) {
			return false;
		}
		return url.contains("send_suggestion");
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(flag){
			boolean isShown = this.progressDialog.isShowing();
			if(isShown){
				try{
					this.progressDialog.dismiss();
				}catch(Exception e){}
			}
		}
		
		// A null result is turned into an error callback with AppException.http(6).
		if(null == result){
			Log.e(TAG, "result is null");
			if(null != this.requestInterface){
				this.requestInterface.onReqError(AppException.http(6));
			}
		}else if(result instanceof InputStream){
			if(null != this.requestInterface){
				this.requestInterface.onReqSuccess((InputStream)result);
			}
		}else if(result instanceof AppException){
			AppException e = (AppException)result;
			if(null != this.requestInterface){
				Log.e(TAG, "AppException" + e.getType());
				this.requestInterface.onReqError(e);
			}
		}
	}
	
	/**
	 * Resolves the string through the weak reference, so the context must still be alive.
	 */
	public LoginReqDataTask setProgressMsg(int msgResId){
		return this.setProgressMsg(mCtx.get().getResources().getString(msgResId));
	}
	
	public LoginReqDataTask setProgressMsg(String msg){
		this.msg = msg;
		return this;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	public interface LoginRequestInterface{
		void onReqSuccess(InputStream _is);
		void onReqError(AppException e);
	}
}
