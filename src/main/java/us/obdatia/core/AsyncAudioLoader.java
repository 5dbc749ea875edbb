/*
 * Returns the path of a word's audio file if it is already stored under the "/audio" directory.
 * Otherwise it returns null and starts a thread that downloads the word's voice from a dictionary
 * web service, then passes the saved path to the callback. It also returns null when there is no
 * SD card or no directory.
 */
package us.obdatia.core;

import android.os.Handler;
import android.os.Message;

import us.obdatia.utils.CommUtils;

public class AsyncAudioLoader{
	
	public interface AudioCallBack{
		public void playAudio(String file);
	}
	public String getAudioFile(final String word,final AudioCallBack callBack){		
		if(CommUtils.isSdCardEnable()){
			String dir = CommUtils.getStoredDir("/audio");	
			if(!CommUtils.isNULL(dir)){
				String targetPath = dir+"/"+word;
				if(CommUtils.isFileExists(targetPath)){
					return targetPath;
				}else{
					final String target = targetPath;					
					// Bound to the calling thread's Looper, so the callback runs on that thread,
					// which must have a Looper.
					final Handler handler = new Handler() {
			            @Override
			            public void handleMessage(Message msg) {	   
			            	callBack.playAudio((String)msg.obj);
			            }  
			        };
					new Thread() {
						@Override
						public void run() {
							String targetPath = target;
							String url = "http://dict.youdao.com/dictvoice?audio="+word;
							if(NetImpl.downloadResource(url, targetPath)){
								Message m = handler.obtainMessage(0, targetPath);
			            		handler.sendMessage(m);
							}							
						}
					}.start();
				}
			}
		}else{
			return null;
		}
		return null;	
	}
}
