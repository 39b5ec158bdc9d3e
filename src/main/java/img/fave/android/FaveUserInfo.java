/*
 * Profile data of the account that owns a reply; FaveHelper.jsonImagesCb fills owner_id and
 * owner_username from each reply's User object.
 */
package img.fave.android;

public class FaveUserInfo {
	String owner_id;
	String owner_username;
	String owner_fullname;
	String owner_bio;
	String owner_homepage;
	String owner_location;
	String owner_avatar_image_path;
	String owner_follower_count;
	String owner_following_count;
	String owner_collection_count;
	String owner_collection_count_public;
	String owner_display_name;
	String owner_fb_access_token;
}
