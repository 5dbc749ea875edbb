/*
 * Builds each page on demand from the one Word given at construction. The position picks the
 * layout from PAGES, and the switch fills that layout from the word's getters, from the "examples"
 * array in its detail JSON, or from the picture URI that ImgService gives. Every call inflates a
 * new page; convertView is never reused.
 */
package us.obdatia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;

import us.obdatia.core.ImgService;
import us.obdatia.frm.R;
import us.obdatia.model.Word;
import us.obdatia.utils.JSONUtils;

/**
 * The three pages of a word's answer gallery: its explanation, its example sentences and its
 * picture.
 */
public class ContentAdapter extends BaseAdapter {
	/**
	 * This order fixes the positions 0, 1 and 2 that getView's switch relies on.
	 */
	private static final int[] PAGES = { R.layout.explain, R.layout.example, R.layout.pic };
	private Context ctx;
	private Word word;

	public ContentAdapter(Context context, Word word) {
		this.ctx = context;
		this.word = word;
	}

	public int getCount() {
		return PAGES.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View page = LayoutInflater.from(ctx).inflate(PAGES[position], parent, false);
		switch (position) {
		case 0:
			((TextView) page.findViewById(R.id.explain_english)).setText(word.getExp());
			((TextView) page.findViewById(R.id.explain_chinese)).setText(word.getEc());
			break;
		case 1:
			Object examples = JSONUtils.decodeOneJSONProperty(word.getDetail(), "examples");
			// Without an "examples" array the example views keep their layout text. optString
			// gives "" past the end, so a single example leaves example_2 blank.
			if (examples instanceof JSONArray) {
				((TextView) page.findViewById(R.id.example_1)).setText(((JSONArray) examples).optString(0));
				((TextView) page.findViewById(R.id.example_2)).setText(((JSONArray) examples).optString(1));
			}
			break;
		// Any position other than 0 or 1 lands here, which with three pages means 2.
		default:
			((ImageView) page.findViewById(R.id.pic_image)).setImageURI(new ImgService(word).getImgUri());
			((TextView) page.findViewById(R.id.pic_label)).setText(word.getWord());
			break;
		}
		return page;
	}
}
