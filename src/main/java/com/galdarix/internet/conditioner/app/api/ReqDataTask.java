/*
 * Posts a string body to a URL on a worker thread, optionally behind a cancellable progress
 * dialog, and reports to a RequestInterface on the main thread. doInBackground returns either the
 * stream from ApiClient._post or the AppException it threw, and onPostExecute dispatches on that
 * type after closing the dialog. setProgressMsg takes effect only if called before execute.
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

public class ReqDataTask extends AsyncTask<String, Integer, Object> {
	private static final String TAG = ReqDataTask.class.getSimpleName();

	private String msg;
	private RequestInterface requestInterface;
	private boolean flag;
	private ProgressDialog progressDialog;
	private WeakReference<Context> mCtx;
	private AppContext app;
	
	/**
	 * ctx must be non-null because it is dereferenced here; with flag false the dialog stays null.
	 */
	public ReqDataTask(Context ctx, RequestInterface req, boolean flag) {
		this.mCtx = new WeakReference<Context>(ctx);
		this.app = (AppContext) this.mCtx.get().getApplicationContext();
		this.flag = flag;
		if(flag){
			this.progressDialog = new ProgressDialog(ctx);
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled task skips onPostExecute, so no request callback fires.
					ReqDataTask.this.cancel(true);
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
		Object is = null;
		String url = null;
		String reqStr = null;
		// Expects params as [url, body]; missing entries stay null.
		try{
			url = params[0];
			reqStr = params[1];
		}catch(Exception e){}
		try {
			// The upload flag passed to _post is true only when the URL contains
			// "send_suggestion".
			Log.i(TAG, "reqStr: " + reqStr);
			is = ApiClient._post(url, reqStr, isUploadReq(url));
		} catch (AppException e) {
			is = e;
			e.printStackTrace();
		}
		return is;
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
		
		// A null result reaches the interface as AppException.http(6).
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
	 * Resolves the resource through the weak reference, so the context must still exist.
	 */
	public ReqDataTask setProgressMsg(int msgResId){
		return this.setProgressMsg(mCtx.get().getResources().getString(msgResId));
	}
	
	public ReqDataTask setProgressMsg(String msg){
		this.msg = msg;
		return this;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	public interface RequestInterface{
		void onReqSuccess(InputStream _is);
		void onReqError(AppException e);
	}
}
