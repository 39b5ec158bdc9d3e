/*
 * One image item as extractInfo reads it; all values stay strings, and animated "1" marks a GIF.
 */
package img.fave.android;

public class FaveImage {
	String id;
	String cached_image;
	String source_image;
	String width;
	String height;
	String fave_count;
	String file_size;
	String animated;
	String image_path;
	String image_path_animated;
	String image_path_thumb;
	
	String user_id;
	String user_name;
	String user_fullname;
}
