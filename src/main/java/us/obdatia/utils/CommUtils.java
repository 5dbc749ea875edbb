/*
 * Static helpers shared across the app: reading the installed version, finding and creating
 * folders on external storage, an FTP upload, picking random indices, formatting and parsing dates
 * with a 02:00 day anchor and a GMT shift, file checks, a connectivity check, and reading an
 * update descriptor into ApkInfo. The helpers keep no state between calls. Most of them report
 * failure by printing the stack trace and returning null, 0 or false; the FTP upload instead
 * throws.
 */
package us.obdatia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import us.obdatia.model.ApkInfo;

public class CommUtils {

	final static String LOG_TAG = "Log_CommUtils";
	
	/**
	 * get the current version number.
	 * @return Version Number
	 */
	public static String getCurrVersionNum(Context cxt) {		
	    // Returns the versionName of the running package, or null when the package manager can't
	    // find it.
	    String verCode = null;
		try {
			PackageManager manager = cxt.getPackageManager();
			PackageInfo info = manager.getPackageInfo(cxt.getPackageName(), 0);
			verCode = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}
	
	/**
	 * 获取SdCard上的存储目录,目录不存在时创建。
	 * 注意:sdcard不可用时返回null
	 * @return SdCardRoot
	 */
	public static String getStoredDir(String type) {		
	    String root_parent = null;
		if(isSdCardEnable()){
			//构建SDCARD的根目录
			File sdcard_root = new File(Environment.getExternalStorageDirectory()+CommConst.es_root_dir);
		    // The base folder is made first with mkdir, then mkdirs builds the type subfolder;
		    // type is appended as it is, so pass a slash-prefixed suffix such as
		    // CommConst.audio_file_dir.
		    if(!sdcard_root.exists()) sdcard_root.mkdir();
		    File root = new File(Environment.getExternalStorageDirectory()+CommConst.es_root_dir+type);
		    if (!root.exists()){ root.mkdirs();}
		    	root_parent = root.getAbsolutePath();		    
		}
		return root_parent;		
	}

	/**
	 * Function: 				判断SDCARD是否可用 
	 * @return  true : 可用	false : 不可用		
	 */
	public static boolean isSdCardEnable(){		
		// Only the fully mounted state counts as usable; read-only or removed media give false.
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())){
			return false;
		}else{
			return true;
		}
	}
	
	@Deprecated
	public static String ftpUpload(String url,String port,String user, String password,
			String remotePath,String fileNamePath, String fileName) {		
		FTPClient ftpClient = new FTPClient();
		String flag = "false";	
		try {
			
			// Integer.parseInt throws NumberFormatException for a non-numeric port, which isn't
			// caught here and leaves the method once the finally block has run.
			ftpClient.connect(url, Integer.parseInt(port));
			// 登陆FTP服务器
			boolean login = ftpClient.login(user, password);
			// 检查登录是否成功
			int replyCode = ftpClient.getReplyCode();
			// Uploading goes ahead only when login succeeded and the last reply is a positive
			// completion; otherwise the result stays "false". Any IOException is rethrown wrapped
			// in a RuntimeException.
			if (login && FTPReply.isPositiveCompletion(replyCode)) {
				ftpClient.makeDirectory(remotePath);
				ftpClient.changeWorkingDirectory(remotePath);
		
				ftpClient.setBufferSize(1024);
				// 设置编码
				ftpClient.setControlEncoding("UTF-8");
				// 设置被动模式
				ftpClient.enterLocalPassiveMode();
				// 按二进制传输，字节不被改动
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				// 打开本地文件
				FileInputStream iss = new FileInputStream(fileNamePath + fileName);
				// The local path is fileNamePath and fileName joined directly, so fileNamePath
				// must end with a separator; on the server the file is stored as fileName inside
				// remotePath.
				try {
					// 上传文件，服务器拒收则仍为"false"
					flag = String.valueOf(ftpClient.storeFile(fileName, iss));
				} finally {
					iss.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("FTP客户端出错！", e);
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("关闭FTP连接发生异常！", e);
			}
		}
		return flag;
	}
	
	public static List<Integer> pickRandomIndexs(int maxIndex, int indexNum,
			Integer... skipIndexs) {
		List<Integer> lstResult = null;
		int skipLength = 0;
		boolean bSkip = false;
		if (skipIndexs != null && skipIndexs.length > 0) {
			bSkip = true;
			skipLength = skipIndexs.length;
		}

		// Returns null when no indices are asked for or when fewer than indexNum plus the skip
		// count exist: maxIndex 5, indexNum 2 and one skip give 5 >= 3, so picking proceeds.
		if (indexNum <= 0 || maxIndex < indexNum + skipLength)
			return lstResult;

		List<Integer> lst = new ArrayList<Integer>();
		List<Integer> listSkip = null;
		if (bSkip)
			listSkip = Arrays.asList(skipIndexs);

		// Builds 0..maxIndex-1 without the skipped values (5 with skip 1 gives [0,2,3,4]), then
		// shuffles it and keeps the first indexNum, so the results are always distinct.
		for (int i = 0; i < maxIndex; i++) {
			if (bSkip && listSkip.contains(i))
				continue;
			lst.add(i);
		}

		Collections.shuffle(lst);
		lstResult = lst.subList(0, indexNum);

		return lstResult;
	}
	
	 public static boolean isNULL(String input) {
	        // Treats null, the empty string and the text null in any letter case as empty.
	        return null == input || "".equals(input) || "null".equalsIgnoreCase(input);
	 }

    public static String createGUID(){
    	return UUID.randomUUID().toString();
    }
    
    public static String formatDate(long endTime,String format) {

    	String endTimeString = null;
    	// Zero stands for no time and yields null instead of the epoch; a null or empty pattern
    	// falls back to yyyy-MM-dd HH:mm:ss in the default time zone.
    	if(endTime==0)return null;
    	if(isNULL(format))format = "yyyy-MM-dd HH:mm:ss";    	
    	DateFormat f = new SimpleDateFormat(format);
    	endTimeString = f.format(new Date(endTime));
    	
    	return endTimeString;
    
    }
    
    public static String formatDate(long endTime){
    	return formatDate(endTime,null);
    }
    
    
    public static long parseDate(Object dateValue){
    	return parDate(dateValue,"yyyy-MM-dd HH:mm:ss");
    }
    
    private static long parDate(Object dateValue,String format){
    	long l  = 0;
    	// Null, empty, the text null and unparsable text all yield 0, the same value formatDate
    	// treats as no time.
    	if(dateValue==null)return l;
    	String d = String.valueOf(dateValue);
    	if(isNULL(d)){
    		return l;
    	}
    	DateFormat fr = new SimpleDateFormat(format);
    	try {    		
			l = fr.parse(d).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return l;
    }
    
    /**
     * Moves the instant to 02:00:00.000 on the same local day, then shifts that result with
     * getGMTLongTime.
     */
    public static long get2ClockGMTLongTime(long ltime){ 
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(ltime);
    	c.set(Calendar.HOUR_OF_DAY, 2);
    	c.clear(Calendar.MINUTE);
    	c.clear(Calendar.SECOND);
    	c.clear(Calendar.MILLISECOND);
    	return getGMTLongTime(c.getTimeInMillis());
    }
    
    public static long get2ClockLongTime(long ltime){
    	Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(ltime);
    	c.set(Calendar.HOUR_OF_DAY, 2);
    	c.clear(Calendar.MINUTE);
    	c.clear(Calendar.SECOND);
    	c.clear(Calendar.MILLISECOND);
    	return c.getTimeInMillis();
    }
    
    /**
     * Formats the instant as GMT wall-clock text and parses that text back in the local zone, so
     * the result is the instant minus the local offset: in UTC+8, 10:00 local is 02:00 UTC, which
     * read back as local time is eight hours earlier. Returns 0 if parsing fails.
     */
    public static long getGMTLongTime(long l) {  
		long result = 0;
        try   
        {   
            //按GMT格式化时间   
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
            Calendar cal;   
            cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));   
            df.setCalendar(cal);   
            //得到字符型的格式化时间   
            String sDate = df.format(l);   
            //按本地时区解析   
            DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
            result = df2.parse(sDate).getTime();   
        }   
        catch (ParseException e)   
        {   
            e.printStackTrace();   
        }
		return result;
	}
    
    public static boolean isFileExists(String file){   	
    	// Null, empty or the text null give false without touching the file system.
    	if(!isNULL(file)){
    		File f = new File(file);
        	return f.exists();
    	}else{
    		return false;
    	}
    }
    
    public static void deleteFile(String file){
    	File f = new File(file);
    	// Missing files are ignored, and the result of delete isn't reported.
    	if(f.exists())f.delete();
    }
    
    
    public static boolean isOnline(Context context){  
        boolean flag = false;  
        ConnectivityManager cmgr=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if(cmgr.getActiveNetworkInfo()==null){  
            flag=false;  
        }else{  
            flag=cmgr.getActiveNetworkInfo().isAvailable();  
        }  
        return flag;  
    }
    
    public static ApkInfo parseXmlStream(InputStream is){
    	ApkInfo apkInfo  = null;
    	try{
			if(is!=null){
				try{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// Rejects DOCTYPE declarations where the parser supports this feature and
						// leaves entity references unexpanded; if the feature is unsupported, the
						// failure is ignored.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException pce) {
						// parser does not support this feature
					}
					factory.setExpandEntityReferences(false);
					DocumentBuilder db =  factory.newDocumentBuilder();
					Document doc = db.parse(is);
					Element root = doc.getDocumentElement();
					NodeList nl = root.getElementsByTagName("version");
					// Only the first version element is read. Its num, url and description
					// children must each hold a text node; otherwise the exception is printed, and
					// the ApkInfo already created is returned holding only the fields set before
					// the failure.
					if(nl!=null&&nl.getLength()>0){
						apkInfo   = new ApkInfo();
						Element el = (Element)nl.item(0);
						apkInfo.setVersionName(el.getElementsByTagName("num").item(0).getFirstChild().getNodeValue());
						apkInfo.setUrl(el.getElementsByTagName("url").item(0).getFirstChild().getNodeValue());
						apkInfo.setDesc(el.getElementsByTagName("description").item(0).getFirstChild().getNodeValue());
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// The stream is closed here whenever it is non-null, so callers must not reuse
					// it; a failure while closing is printed, and the result is still returned.
					if(is!=null)is.close();
				}
			}	
		 }catch(IOException ie){
			 ie.printStackTrace();
		 }
    	return apkInfo;
    }
    
    
}
