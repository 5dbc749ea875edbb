/*
 * Builds a local image path for one word and returns a file URI for it, downloading the word's
 * image URL into that path the first time. The constructor sets the path under the stored "/img"
 * directory. getImgUri tries getLocalImgUri first and calls NetImpl.downloadResource only when no
 * local file exists. If the path could not be built, both getters return null.
 */
package us.obdatia.core;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import us.obdatia.model.Word;
import us.obdatia.utils.CommUtils;

/**
 * 提供网络图片的处理功能，下载图片、存到本地、提供URI、下次直接从本地取
 * */
public class ImgService {

	String imgPath;
	String path;
	String word;
	String image_url;


	private final String LOG_TAG = "Log_ImgService";

	public ImgService(Word eword) {
		this.path = CommUtils.getStoredDir("/img");
		 this.word = eword.getWord();
		 this.image_url = eword.getImgUrl();
		initImgPath();
	}


	/**
	 * imgPath stays null when the directory or the word is missing, or when the word resolves
	 * outside the directory (for example a word containing "../"). The getters check for that
	 * null.
	 */
	private void initImgPath() {
		if (CommUtils.isNULL(path)|| CommUtils.isNULL(word)) {
			return;
		}
		if (!isInsideDir(path, path + "/"+ word)) {
			return;
		}
		this.imgPath = path + "/"+ word;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/x/img" from
	 * matching a sibling such as "/x/imgs/a". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String filePath) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 从本地img路径下取得由指定URL请求的图片的uri，如果没有则返回null（但不进行网络下载工作）
	 * */
	public Uri getLocalImgUri(){
		Uri localuri = null;
 		if(imgPath != null){
			File f = new File(imgPath);
	 		if(f.exists()){
	 			localuri = Uri.fromFile(new File(imgPath));	
	 		}
		}
		return localuri;
	}
 
 
	/**
	 * 根据URL加载图片，以uri返回，如果第一次直接从网上加载，下次直接从本地目录加载<br>
	 * @return null未成功从网上下载或本地加载
	 */
	public Uri  getImgUri(){
		Uri imgUri = getLocalImgUri();
		if(imgUri==null){
			// A download needs both an image URL and a valid path. If the download fails, null is
			// returned and the next call tries again.
			if(!CommUtils.isNULL(image_url)&&imgPath!=null ){
				if(NetImpl.downloadResource(image_url, imgPath)){
					imgUri = Uri.fromFile(new File(imgPath));
				}
				else{
					imgUri = null;
				}
			}
		}			 
		return imgUri;
	}
   
}
