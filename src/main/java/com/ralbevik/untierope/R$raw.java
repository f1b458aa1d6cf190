/*
 * Holds integer IDs for raw resource files, which code passes to the Android resource API to open
 * each file; it has no state or behavior.
 */
package com.ralbevik.untierope;

public final class R$raw {
    /**
     * All IDs share the 0x7f0f prefix and count up from 0x0000 to 0x000e, one per file in name
     * order.
     */
    public static final int ksad_detail_center_like_anim_new_ui = 0x7f0f0000;
    public static final int ksad_detail_comment_like_anim_2 = 0x7f0f0001;
    public static final int ksad_detail_comment_unlike_anim_2 = 0x7f0f0002;
    public static final int ksad_detail_guider_slide_left = 0x7f0f0003;
    public static final int ksad_detail_guider_slide_up_new = 0x7f0f0004;
    public static final int ksad_detail_loading_amin_bottom = 0x7f0f0005;
    public static final int ksad_detail_loading_amin_new = 0x7f0f0006;
    public static final int ksad_detail_right_button_like_anim_2 = 0x7f0f0007;
    public static final int ksad_detail_right_button_unlike_anim_2 = 0x7f0f0008;
    public static final int ksad_live_author_icon = 0x7f0f0009;
    public static final int ksad_live_home_entry_icon = 0x7f0f000a;
    public static final int ksad_page_loading_light_anim = 0x7f0f000b;
    public static final int kwaiplayer_fragment_shader = 0x7f0f000c;
    public static final int kwaiplayer_vertex_shader = 0x7f0f000d;
    public static final int mraid = 0x7f0f000e;

    /**
     * The private constructor prevents instances, since only the static constants are read.
     */
    private R$raw() {}
}
