package com.facebook.Origami;

public final class R {

  public static final class attr {
  }

  public static final class color {
    public static final int notification_action_color_filter = 0x7f050000;
    public static final int notification_icon_bg_color = 0x7f050001;
  }

  public static final class drawable {
    public static final int notification_bg = 0x7f020000;
    public static final int notification_bg_low = 0x7f020001;
    public static final int notification_bg_low_normal = 0x7f020002;
    public static final int notification_bg_low_pressed = 0x7f020003;
    public static final int notification_bg_normal = 0x7f020004;
    public static final int notification_bg_normal_pressed = 0x7f020005;
    public static final int notification_icon_background = 0x7f020006;
    public static final int notification_tile_bg = 0x7f020007;
    public static final int notify_panel_notification_icon_bg = 0x7f020008;
    public static final int startup = 0x7f020009;
    public static final int text_edit_paste_window = 0x7f02000a;
    public static final int notification_template_icon_bg = 0x7f02000b;
    public static final int notification_template_icon_low_bg = 0x7f02000c;
  }

  public static final class id {
    public static final int action_container = 0x7f080005;
    public static final int action_divider = 0x7f080011;
    public static final int action_image = 0x7f080006;
    public static final int action_text = 0x7f080007;
    public static final int actions = 0x7f080012;
    public static final int chronometer = 0x7f080010;
    public static final int icon = 0x7f080009;
    public static final int icon_group = 0x7f080013;
    public static final int info = 0x7f08000c;
    public static final int line1 = 0x7f080003;
    public static final int line3 = 0x7f080004;
    public static final int notification_background = 0x7f08000e;
    public static final int notification_main_column = 0x7f08000a;
    public static final int notification_main_column_container = 0x7f080008;
    public static final int right_icon = 0x7f08000d;
    public static final int right_side = 0x7f08000b;
    public static final int text = 0x7f080001;
    public static final int text2 = 0x7f080002;
    public static final int time = 0x7f08000f;
    public static final int title = 0x7f080000;
  }

  public static final class array {
    public static final int libraries = 0x7f0b0000;
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 0x7f090000;
    public static final int disk_space_unavailable_error_title = 0x7f090001;
    public static final int disk_space_unavailable_error_msg = 0x7f090002;
    public static final int error_title = 0x7f090003;
    public static final int error_msg = 0x7f090004;
    public static final int exit_button = 0x7f090005;
    public static final int app_name = 0x7f090006;
    public static final int store_name = 0x7f090007;
  }

  public static final class style {
    public static final int Theme_jalsator = 0x7f0a0007;
    public static final int Theme_jalsator_expansion = 0x7f0a0008;
    public static final int TextAppearance_Compat_Notification = 0x7f0a0000;
    public static final int TextAppearance_Compat_Notification_Title = 0x7f0a0001;
    public static final int TextAppearance_Compat_Notification_Info = 0x7f0a0002;
    public static final int TextAppearance_Compat_Notification_Time = 0x7f0a0003;
    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0a0004;
    public static final int Widget_Compat_NotificationActionText = 0x7f0a0005;
    public static final int Widget_Compat_NotificationActionContainer = 0x7f0a0006;
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 0x7f060000;
  }

  public static final class dimen {
    public static final int notification_large_icon_width = 0x7f070000;
    public static final int notification_large_icon_height = 0x7f070001;
    public static final int notification_subtext_size = 0x7f070002;
    public static final int notification_action_text_size = 0x7f070003;
    public static final int notification_top_pad = 0x7f070004;
    public static final int notification_top_pad_large_text = 0x7f070005;
    public static final int notification_action_icon_size = 0x7f070006;
    public static final int notification_right_icon_size = 0x7f070007;
    public static final int notification_small_icon_background_padding = 0x7f070008;
    public static final int notification_big_circle_margin = 0x7f070009;
    public static final int notification_small_icon_size_as_large = 0x7f07000a;
    public static final int notification_content_margin_start = 0x7f07000b;
    public static final int notification_media_narrow_margin = 0x7f07000c;
    public static final int notification_main_column_padding_top = 0x7f07000d;
    public static final int notification_right_side_padding_top = 0x7f07000e;
  }

  public static final class mipmap {
    public static final int icon = 0x7f030000;
  }

  public static final class layout {
    public static final int notification_action = 0x7f040000;
    public static final int notification_action_tombstone = 0x7f040001;
    public static final int notification_template_custom_big = 0x7f040002;
    public static final int notification_template_icon_group = 0x7f040003;
    public static final int notification_template_part_chronometer = 0x7f040004;
    public static final int notification_template_part_time = 0x7f040005;
  }
}
