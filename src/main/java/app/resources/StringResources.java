/*
 * Maps 100 names to distinct int constants in ASCII name order, with values strictly ascending
 * from 2131820545 to 2131821168. These lie above every value in the other three classes here, so a
 * value alone shows which class it came from. As compile-time constants they are inlined into
 * referencing classes and can label switch cases without duplicates.
 */
package app.resources;

public final class StringResources {
  /**
   * The first eight constants take the consecutive values 2131820545 to 2131820552.
   */
  public static final int abc_action_bar_home_description = 2131820545;
  public static final int abc_action_bar_up_description = 2131820546;
  public static final int abc_action_menu_overflow_description = 2131820547;
  public static final int abc_action_mode_done = 2131820548;
  /**
   * abc_activity_chooser_view_see_all precedes abc_activitychooserview_choose_application since
   * after abc_activity the underscore (95) sorts before c (99).
   */
  public static final int abc_activity_chooser_view_see_all = 2131820549;
  public static final int abc_activitychooserview_choose_application = 2131820550;
  public static final int abc_capital_off = 2131820551;
  public static final int abc_capital_on = 2131820552;
  /**
   * abc_search_hint jumps to 2131820563, eleven above abc_capital_on, so values cannot be derived
   * by offset.
   */
  public static final int abc_search_hint = 2131820563;
  public static final int abc_searchview_description_clear = 2131820564;
  public static final int abc_searchview_description_query = 2131820565;
  public static final int abc_searchview_description_search = 2131820566;
  public static final int abc_searchview_description_submit = 2131820567;
  public static final int abc_searchview_description_voice = 2131820568;
  public static final int abc_shareactionprovider_share_with = 2131820569;
  public static final int abc_shareactionprovider_share_with_application = 2131820570;
  public static final int abc_toolbar_collapse_description = 2131820571;
  public static final int acc_label_card_number = 2131820572;
  public static final int acc_label_expiry_date = 2131820573;
  public static final int acc_label_zip = 2131820574;
  /**
   * acc_label_zip_short follows acc_label_zip because a name sorts after any name that is its
   * prefix; the values are 2131820574 and 2131820575.
   */
  public static final int acc_label_zip_short = 2131820575;
  /**
   * add_card precedes every address_ name because the underscore (95) sorts before r (114).
   */
  public static final int add_card = 2131820583;
  public static final int address_city_required = 2131820586;
  public static final int address_county_required = 2131820587;
  /**
   * The address_label_ constants fill the unbroken run 2131820588 to 2131820618, 31 values. An
   * _optional name is not always one above its base: address_label_address is 2131820588 but
   * address_label_address_optional is 2131820593, since the _line1 and _line2 names sort between
   * them.
   */
  public static final int address_label_address = 2131820588;
  public static final int address_label_address_line1 = 2131820589;
  public static final int address_label_address_line1_optional = 2131820590;
  public static final int address_label_address_line2 = 2131820591;
  public static final int address_label_address_line2_optional = 2131820592;
  public static final int address_label_address_optional = 2131820593;
  public static final int address_label_apt = 2131820594;
  public static final int address_label_apt_optional = 2131820595;
  public static final int address_label_city = 2131820596;
  public static final int address_label_city_optional = 2131820597;
  /**
   * address_label_country, 2131820598, sits between city_optional and county without an _optional
   * name of its own.
   */
  public static final int address_label_country = 2131820598;
  public static final int address_label_county = 2131820599;
  public static final int address_label_county_optional = 2131820600;
  public static final int address_label_name = 2131820601;
  public static final int address_label_name_optional = 2131820602;
  public static final int address_label_phone_number = 2131820603;
  public static final int address_label_phone_number_optional = 2131820604;
  public static final int address_label_postal_code = 2131820605;
  public static final int address_label_postal_code_optional = 2131820606;
  /**
   * address_label_postal_code (2131820605) sorts before address_label_postcode (2131820607)
   * because postal has a (97) where postcode has c (99).
   */
  public static final int address_label_postcode = 2131820607;
  public static final int address_label_postcode_optional = 2131820608;
  public static final int address_label_province = 2131820609;
  public static final int address_label_province_optional = 2131820610;
  public static final int address_label_region_generic = 2131820611;
  public static final int address_label_region_generic_optional = 2131820612;
  public static final int address_label_state = 2131820613;
  public static final int address_label_state_optional = 2131820614;
  public static final int address_label_zip_code = 2131820615;
  public static final int address_label_zip_code_optional = 2131820616;
  public static final int address_label_zip_postal_code = 2131820617;
  public static final int address_label_zip_postal_code_optional = 2131820618;
  /**
   * The eleven address_ required and invalid names run consecutively from 2131820619 to
   * 2131820629.
   */
  public static final int address_name_required = 2131820619;
  public static final int address_phone_number_required = 2131820620;
  public static final int address_postal_code_invalid = 2131820621;
  public static final int address_postcode_invalid = 2131820622;
  public static final int address_province_required = 2131820623;
  public static final int address_region_generic_required = 2131820624;
  public static final int address_required = 2131820625;
  public static final int address_shipping_address = 2131820626;
  public static final int address_state_required = 2131820627;
  public static final int address_zip_invalid = 2131820628;
  public static final int address_zip_postal_invalid = 2131820629;
  public static final int amex_short = 2131820630;
  public static final int appbar_scrolling_view_behavior = 2131820635;
  public static final int bottom_sheet_behavior = 2131820642;
  public static final int card_number_hint = 2131820655;
  public static final int character_counter_pattern = 2131820710;
  /**
   * The four cvc_ constants take consecutive values 2131820775 to 2131820778.
   */
  public static final int cvc_amex_hint = 2131820775;
  public static final int cvc_multiline_helper = 2131820776;
  public static final int cvc_multiline_helper_amex = 2131820777;
  public static final int cvc_number_hint = 2131820778;
  public static final int ending_in = 2131820818;
  public static final int expiry_date_hint = 2131820880;
  public static final int expiry_label_short = 2131820881;
  /**
   * The invalid_ constants step unevenly: 2131820913, 2131820915, 2131820918, 2131820919,
   * 2131820923 and 2131820924.
   */
  public static final int invalid_card_number = 2131820913;
  public static final int invalid_cvc = 2131820915;
  public static final int invalid_expiry_month = 2131820918;
  public static final int invalid_expiry_year = 2131820919;
  public static final int invalid_shipping_information = 2131820923;
  public static final int invalid_zip = 2131820924;
  public static final int no_payment_methods = 2131821026;
  public static final int password_toggle_content_description = 2131821043;
  /**
   * The four path_password_ constants are consecutive, 2131821044 to 2131821047; the three eye
   * names precede path_password_strike_through because e (101) precedes s (115).
   */
  public static final int path_password_eye = 2131821044;
  public static final int path_password_eye_mask_strike_through = 2131821045;
  public static final int path_password_eye_mask_visible = 2131821046;
  public static final int path_password_strike_through = 2131821047;
  public static final int payment_method_add_new_card = 2131821050;
  public static final int price_free = 2131821055;
  public static final int search_menu_title = 2131821100;
  public static final int status_bar_notification_info_overflow = 2131821117;
  /**
   * title_add_a_card precedes title_add_an_address because the underscore (95) sorts before n
   * (110); title_payment_method then skips from 2131821141 to 2131821143.
   */
  public static final int title_add_a_card = 2131821140;
  public static final int title_add_an_address = 2131821141;
  public static final int title_payment_method = 2131821143;
  public static final int title_select_shipping_method = 2131821144;
  public static final int valid_digits = 2131821156;
  /**
   * Highest value, 2131821168, still below the int maximum of 2147483647.
   */
  public static final int zip_helper = 2131821168;
}
