package jp.lanbetia.userinsight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Link {
	private Date lastClickedDate;
	private String linkId;
	private String linkName;

	protected Link(JSONObject jsonObject) {
		try {
			// A missing key or unparseable time leaves the remaining fields null. Fields after the
			// failing one are never set.
			String dateString = jsonObject.getString("time");
			// "kk" is hour 1–24. No zone is set, so the time is read in the device default time
			// zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
			lastClickedDate = dateFormat.parse(dateString);
			this.linkId = jsonObject.getString("link_id");
			this.linkName = jsonObject.getString("link_name");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get click date.
	 * @return The date which the link is clicked.
	 */
	public Date getLastClickedDate() {
		return lastClickedDate;
	}

	/**
	 * Get link id.
	 * 
	 * @return linkId, link id.
	 */
	public String getLinkId() {
		return linkId;
	}
	/**
	 * Get link name.
	 * 
	 * @return linkName, link name.
	 */
	public String getLinkName() {
		return linkName;
	}
}
