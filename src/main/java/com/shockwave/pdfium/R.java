package com.shockwave.pdfium;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int font = 2130968906;
      public static final int fontProviderAuthority = 2130968908;
      public static final int fontProviderCerts = 2130968909;
      public static final int fontProviderFetchStrategy = 2130968910;
      public static final int fontProviderFetchTimeout = 2130968911;
      public static final int fontProviderPackage = 2130968912;
      public static final int fontProviderQuery = 2130968913;
      public static final int fontStyle = 2130968915;
      public static final int fontWeight = 2130968917;

      private attr() {
      }
   }

   public static final class bool {
      public static final int abc_action_bar_embed_tabs = 2131034112;

      private bool() {
      }
   }

   public static final class color {
      public static final int notification_action_color_filter = 2131099855;
      public static final int notification_icon_bg_color = 2131099856;
      public static final int notification_material_background_media_default_color = 2131099857;
      public static final int primary_text_default_material_dark = 2131099862;
      public static final int ripple_material_light = 2131099868;
      public static final int secondary_text_default_material_dark = 2131099869;
      public static final int secondary_text_default_material_light = 2131099870;

      private color() {
      }
   }

   public static final class dimen {
      public static final int compat_button_inset_horizontal_material = 2131165303;
      public static final int compat_button_inset_vertical_material = 2131165304;
      public static final int compat_button_padding_horizontal_material = 2131165305;
      public static final int compat_button_padding_vertical_material = 2131165306;
      public static final int compat_control_corner_material = 2131165307;
      public static final int notification_action_icon_size = 2131165564;
      public static final int notification_action_text_size = 2131165565;
      public static final int notification_big_circle_margin = 2131165566;
      public static final int notification_content_margin_start = 2131165567;
      public static final int notification_large_icon_height = 2131165568;
      public static final int notification_large_icon_width = 2131165569;
      public static final int notification_main_column_padding_top = 2131165570;
      public static final int notification_media_narrow_margin = 2131165571;
      public static final int notification_right_icon_size = 2131165572;
      public static final int notification_right_side_padding_top = 2131165573;
      public static final int notification_small_icon_background_padding = 2131165574;
      public static final int notification_small_icon_size_as_large = 2131165575;
      public static final int notification_subtext_size = 2131165576;
      public static final int notification_top_pad = 2131165577;
      public static final int notification_top_pad_large_text = 2131165578;

      private dimen() {
      }
   }

   public static final class drawable {
      public static final int notification_action_background = 2131230987;
      public static final int notification_bg = 2131230989;
      public static final int notification_bg_low = 2131230990;
      public static final int notification_bg_low_normal = 2131230991;
      public static final int notification_bg_low_pressed = 2131230992;
      public static final int notification_bg_normal = 2131230993;
      public static final int notification_bg_normal_pressed = 2131230994;
      public static final int notification_icon_background = 2131230995;
      public static final int notification_template_icon_bg = 2131230997;
      public static final int notification_template_icon_low_bg = 2131230998;
      public static final int notification_tile_bg = 2131230999;
      public static final int notify_panel_notification_icon_bg = 2131231000;

      private drawable() {
      }
   }

   public static final class id {
      public static final int action0 = 2131296305;
      public static final int action_container = 2131296313;
      public static final int action_divider = 2131296315;
      public static final int action_image = 2131296316;
      public static final int action_text = 2131296322;
      public static final int actions = 2131296323;
      public static final int async = 2131296331;
      public static final int blocking = 2131296337;
      public static final int cancel_action = 2131296353;
      public static final int chronometer = 2131296373;
      public static final int end_padder = 2131296414;
      public static final int forever = 2131296436;
      public static final int icon = 2131296448;
      public static final int icon_group = 2131296449;
      public static final int info = 2131296458;
      public static final int italic = 2131296462;
      public static final int line1 = 2131296477;
      public static final int line3 = 2131296478;
      public static final int media_actions = 2131296488;
      public static final int normal = 2131296526;
      public static final int notification_background = 2131296527;
      public static final int notification_main_column = 2131296528;
      public static final int notification_main_column_container = 2131296529;
      public static final int right_icon = 2131296572;
      public static final int right_side = 2131296573;
      public static final int status_bar_latest_event_content = 2131296632;
      public static final int text = 2131296656;
      public static final int text2 = 2131296657;
      public static final int time = 2131296673;
      public static final int title = 2131296674;

      private id() {
      }
   }

   public static final class integer {
      public static final int cancel_button_image_alpha = 2131361796;
      public static final int status_bar_notification_info_maxnum = 2131361815;

      private integer() {
      }
   }

   public static final class layout {
      public static final int notification_action = 2131492951;
      public static final int notification_action_tombstone = 2131492952;
      public static final int notification_media_action = 2131492953;
      public static final int notification_media_cancel_action = 2131492954;
      public static final int notification_template_big_media = 2131492955;
      public static final int notification_template_big_media_custom = 2131492956;
      public static final int notification_template_big_media_narrow = 2131492957;
      public static final int notification_template_big_media_narrow_custom = 2131492958;
      public static final int notification_template_custom_big = 2131492959;
      public static final int notification_template_icon_group = 2131492960;
      public static final int notification_template_lines_media = 2131492961;
      public static final int notification_template_media = 2131492962;
      public static final int notification_template_media_custom = 2131492963;
      public static final int notification_template_part_chronometer = 2131492964;
      public static final int notification_template_part_time = 2131492965;

      private layout() {
      }
   }

   public static final class string {
      public static final int status_bar_notification_info_overflow = 2131820751;

      private string() {
      }
   }

   public static final class style {
      public static final int TextAppearance_Compat_Notification = 2131886442;
      public static final int TextAppearance_Compat_Notification_Info = 2131886443;
      public static final int TextAppearance_Compat_Notification_Info_Media = 2131886444;
      public static final int TextAppearance_Compat_Notification_Line2 = 2131886445;
      public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886446;
      public static final int TextAppearance_Compat_Notification_Media = 2131886447;
      public static final int TextAppearance_Compat_Notification_Time = 2131886448;
      public static final int TextAppearance_Compat_Notification_Time_Media = 2131886449;
      public static final int TextAppearance_Compat_Notification_Title = 2131886450;
      public static final int TextAppearance_Compat_Notification_Title_Media = 2131886451;
      public static final int Widget_Compat_NotificationActionContainer = 2131886691;
      public static final int Widget_Compat_NotificationActionText = 2131886692;

      private style() {
      }
   }

   public static final class styleable {
      public static final int[] FontFamily = new int[]{2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914};
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968906, 2130968915, 2130968916, 2130968917, 2130969477};
      public static final int FontFamilyFont_android_font = 0;
      public static final int FontFamilyFont_android_fontStyle = 2;
      public static final int FontFamilyFont_android_fontVariationSettings = 4;
      public static final int FontFamilyFont_android_fontWeight = 1;
      public static final int FontFamilyFont_android_ttcIndex = 3;
      public static final int FontFamilyFont_font = 5;
      public static final int FontFamilyFont_fontStyle = 6;
      public static final int FontFamilyFont_fontVariationSettings = 7;
      public static final int FontFamilyFont_fontWeight = 8;
      public static final int FontFamilyFont_ttcIndex = 9;
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 1;
      public static final int FontFamily_fontProviderFetchStrategy = 2;
      public static final int FontFamily_fontProviderFetchTimeout = 3;
      public static final int FontFamily_fontProviderPackage = 4;
      public static final int FontFamily_fontProviderQuery = 5;
      public static final int FontFamily_fontProviderSystemFontFamily = 6;

      private styleable() {
      }
   }
}
