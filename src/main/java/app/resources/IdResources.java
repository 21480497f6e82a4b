/*
 * Maps 197 names to distinct int constants, listed in ASCII name order with values strictly
 * ascending from 2131296322 to 2131297517, below every value in the other three classes here. Each
 * field is a compile-time constant, so javac inlines its value into referencing classes, which
 * must be recompiled after an edit. Each can also serve as a switch case label, and the strict
 * ascent rules out duplicate labels within this class.
 */
package app.resources;

public final class IdResources {
  /**
   * Lowest value, 2131296322. The digit 0 (code 48) sorts before the underscore (code 95), which
   * is why action0 precedes action_bar.
   */
  public static final int action0 = 2131296322;
  public static final int action_bar = 2131296323;
  public static final int action_bar_activity_content = 2131296324;
  /**
   * Values are not consecutive: action_bar_activity_content is 2131296324 and this is 2131296326,
   * a step of 2, so never compute one constant from another by adding an offset.
   */
  public static final int action_bar_container = 2131296326;
  public static final int action_bar_root = 2131296328;
  public static final int action_bar_spinner = 2131296329;
  public static final int action_bar_subtitle = 2131296330;
  public static final int action_bar_title = 2131296331;
  public static final int action_container = 2131296333;
  public static final int action_context_bar = 2131296334;
  public static final int action_divider = 2131296335;
  public static final int action_image = 2131296336;
  public static final int action_menu_divider = 2131296337;
  public static final int action_menu_presenter = 2131296338;
  public static final int action_mode_bar = 2131296339;
  public static final int action_mode_bar_stub = 2131296340;
  public static final int action_mode_close_button = 2131296341;
  public static final int action_save = 2131296342;
  public static final int action_text = 2131296343;
  public static final int actions = 2131296344;
  public static final int activity_chooser_view_content = 2131296346;
  /**
   * A larger step: activity_chooser_view_content is 2131296346 and add is 2131296354, a difference
   * of 8.
   */
  public static final int add = 2131296354;
  public static final int add_source_card_entry_widget = 2131296356;
  public static final int add_source_error_container = 2131296357;
  public static final int alertTitle = 2131296363;
  /**
   * async, auto and blocking step unevenly: 2131296376, 2131296378 and 2131296396.
   */
  public static final int async = 2131296376;
  public static final int auto = 2131296378;
  public static final int autocomplete_country_cat = 2131296382;
  public static final int blocking = 2131296396;
  public static final int bottom = 2131296398;
  public static final int buttonPanel = 2131296407;
  public static final int cancel_action = 2131296422;
  public static final int card_number_label = 2131296428;
  public static final int center = 2131296449;
  public static final int checkbox = 2131296486;
  public static final int chronometer = 2131296493;
  /**
   * container precedes contentPanel because at the fifth character a (97) sorts before e (101);
   * the values follow the same order, 2131296534 then 2131296538.
   */
  public static final int container = 2131296534;
  public static final int contentPanel = 2131296538;
  public static final int coordinator = 2131296540;
  public static final int country_autocomplete_aaw = 2131296542;
  public static final int custom = 2131296553;
  public static final int customPanel = 2131296554;
  public static final int decor_content_parent = 2131296561;
  public static final int default_activity_button = 2131296562;
  /**
   * design_bottom_sheet through design_navigation_view take the five consecutive values 2131296571
   * to 2131296575.
   */
  public static final int design_bottom_sheet = 2131296571;
  public static final int design_menu_item_action_area = 2131296572;
  public static final int design_menu_item_action_area_stub = 2131296573;
  public static final int design_menu_item_text = 2131296574;
  public static final int design_navigation_view = 2131296575;
  public static final int edit_query = 2131296619;
  public static final int end = 2131296664;
  public static final int end_padder = 2131296665;
  /**
   * The fourteen et_ constants occupy the unbroken run 2131296695 to 2131296708, one per value,
   * from et_add_source_card_number_ml to et_state_aaw.
   */
  public static final int et_add_source_card_number_ml = 2131296695;
  public static final int et_add_source_cvc_ml = 2131296696;
  public static final int et_add_source_expiry_ml = 2131296697;
  public static final int et_add_source_postal_ml = 2131296698;
  public static final int et_address_line_one_aaw = 2131296699;
  public static final int et_address_line_two_aaw = 2131296700;
  public static final int et_card_number = 2131296701;
  public static final int et_city_aaw = 2131296702;
  public static final int et_cvc_number = 2131296703;
  public static final int et_expiry_date = 2131296704;
  public static final int et_name_aaw = 2131296705;
  public static final int et_phone_number_aaw = 2131296706;
  public static final int et_postal_code_aaw = 2131296707;
  public static final int et_state_aaw = 2131296708;
  public static final int expand_activities_button = 2131296738;
  public static final int expanded_menu = 2131296740;
  public static final int expiry_date_label = 2131296741;
  public static final int fill = 2131296743;
  /**
   * fixed, forever and frame_container are 2131296749, 2131296754 and 2131296757, so a value
   * cannot be inferred from its neighbour.
   */
  public static final int fixed = 2131296749;
  public static final int forever = 2131296754;
  public static final int frame_container = 2131296757;
  public static final int ghost_view = 2131296792;
  public static final int home = 2131296803;
  public static final int icon = 2131296815;
  public static final int icon_group = 2131296816;
  public static final int image = 2131296822;
  public static final int info = 2131296828;
  public static final int italic = 2131296846;
  public static final int item_touch_helper_previous_elevation = 2131296855;
  public static final int iv_card_icon = 2131296858;
  public static final int iv_selected_icon = 2131296859;
  public static final int largeLabel = 2131296865;
  public static final int left = 2131296872;
  public static final int line1 = 2131296875;
  public static final int line3 = 2131296876;
  /**
   * listMode sorts before list_item since uppercase M (77) precedes the underscore (95); their
   * values 2131296878 and 2131296879 agree with that order.
   */
  public static final int listMode = 2131296878;
  public static final int list_item = 2131296879;
  /**
   * masked through media_actions take the six consecutive values 2131296910 to 2131296915.
   */
  public static final int masked = 2131296910;
  public static final int masked_card_info_view = 2131296911;
  public static final int masked_card_item = 2131296912;
  public static final int masked_check_icon = 2131296913;
  public static final int masked_icon_view = 2131296914;
  public static final int media_actions = 2131296915;
  /**
   * message jumps to 2131296990, 75 above media_actions.
   */
  public static final int message = 2131296990;
  public static final int mini = 2131296994;
  /**
   * The widest step in the class: mini is 2131296994 and multiply is 2131297087, a jump of 93.
   */
  public static final int multiply = 2131297087;
  public static final int navigation_header_container = 2131297088;
  public static final int none = 2131297102;
  public static final int normal = 2131297103;
  public static final int notification_background = 2131297104;
  public static final int notification_main_column = 2131297107;
  public static final int notification_main_column_container = 2131297108;
  public static final int parallax = 2131297139;
  public static final int parentPanel = 2131297141;
  public static final int parent_matrix = 2131297143;
  /**
   * The four payment_methods_ constants run consecutively from 2131297167 to 2131297170.
   */
  public static final int payment_methods_add_payment_container = 2131297167;
  public static final int payment_methods_progress_bar = 2131297168;
  public static final int payment_methods_recycler = 2131297169;
  public static final int payment_methods_toolbar = 2131297170;
  public static final int pin = 2131297174;
  public static final int progress_bar_as = 2131297194;
  public static final int progress_circular = 2131297197;
  public static final int progress_horizontal = 2131297198;
  public static final int radio = 2131297215;
  public static final int right = 2131297227;
  public static final int right_icon = 2131297228;
  public static final int right_side = 2131297229;
  public static final int rv_shipping_methods_ssmw = 2131297232;
  public static final int save_non_transition_alpha = 2131297233;
  public static final int screen = 2131297237;
  /**
   * In ASCII, uppercase letters precede lowercase, so scrollIndicatorDown, scrollIndicatorUp and
   * scrollView come before scrollable, matching the ascending values 2131297239, 2131297240,
   * 2131297241 and 2131297243.
   */
  public static final int scrollIndicatorDown = 2131297239;
  public static final int scrollIndicatorUp = 2131297240;
  public static final int scrollView = 2131297241;
  public static final int scrollable = 2131297243;
  public static final int search_badge = 2131297247;
  public static final int search_bar = 2131297248;
  public static final int search_button = 2131297249;
  public static final int search_close_btn = 2131297254;
  public static final int search_edit_frame = 2131297255;
  public static final int search_go_btn = 2131297257;
  public static final int search_mag_icon = 2131297259;
  public static final int search_plate = 2131297261;
  /**
   * search_src_text and search_voice_btn close the search_ names at 2131297262 and 2131297263;
   * second_row_layout follows at 2131297264 because sea sorts before sec.
   */
  public static final int search_src_text = 2131297262;
  public static final int search_voice_btn = 2131297263;
  public static final int second_row_layout = 2131297264;
  public static final int select_dialog_listview = 2131297268;
  public static final int select_shipping_method_widget = 2131297269;
  public static final int shipping_flow_viewpager = 2131297279;
  public static final int shipping_info_widget = 2131297280;
  public static final int shortcut = 2131297281;
  public static final int smallLabel = 2131297296;
  public static final int snackbar_action = 2131297297;
  public static final int snackbar_text = 2131297298;
  public static final int spacer = 2131297301;
  public static final int split_action_bar = 2131297306;
  /**
   * src_atop, src_in and src_over are consecutive, 2131297310 to 2131297312.
   */
  public static final int src_atop = 2131297310;
  public static final int src_in = 2131297311;
  public static final int src_over = 2131297312;
  public static final int start = 2131297314;
  public static final int status_bar_latest_event_content = 2131297322;
  public static final int submenuarrow = 2131297326;
  public static final int submit_area = 2131297327;
  public static final int tabMode = 2131297346;
  public static final int tag_transition_group = 2131297353;
  public static final int text = 2131297362;
  /**
   * text2 falls between text and textSpacerNoButtons because the digit 2 (50) sorts before S (83),
   * and its value 2131297363 lies between 2131297362 and 2131297365.
   */
  public static final int text2 = 2131297363;
  public static final int textSpacerNoButtons = 2131297365;
  public static final int textSpacerNoTitle = 2131297366;
  public static final int textinput_counter = 2131297375;
  public static final int textinput_error = 2131297376;
  /**
   * time, title and titleDividerNoCustom are consecutive at 2131297382 to 2131297384;
   * title_template skips to 2131297386.
   */
  public static final int time = 2131297382;
  public static final int title = 2131297383;
  public static final int titleDividerNoCustom = 2131297384;
  public static final int title_template = 2131297386;
  /**
   * The twelve tl_ constants fill the unbroken run 2131297388 to 2131297399.
   */
  public static final int tl_add_source_card_number_ml = 2131297388;
  public static final int tl_add_source_cvc_ml = 2131297389;
  public static final int tl_add_source_expiry_ml = 2131297390;
  public static final int tl_add_source_postal_ml = 2131297391;
  /**
   * tl_address_line1_aaw follows tl_add_source_postal_ml because after tl_add the underscore (95)
   * sorts before r (114).
   */
  public static final int tl_address_line1_aaw = 2131297392;
  public static final int tl_address_line2_aaw = 2131297393;
  public static final int tl_city_aaw = 2131297394;
  public static final int tl_country_cat = 2131297395;
  public static final int tl_name_aaw = 2131297396;
  public static final int tl_phone_number_aaw = 2131297397;
  public static final int tl_postal_code_aaw = 2131297398;
  public static final int tl_state_aaw = 2131297399;
  public static final int toolbar_as = 2131297402;
  public static final int top = 2131297405;
  public static final int topPanel = 2131297406;
  public static final int touch_outside = 2131297414;
  /**
   * The five transition_ constants take consecutive values 2131297421 to 2131297425.
   */
  public static final int transition_current_scene = 2131297421;
  public static final int transition_layout_save = 2131297422;
  public static final int transition_position = 2131297423;
  public static final int transition_scene_layoutid_cache = 2131297424;
  public static final int transition_transform = 2131297425;
  public static final int tv_add_source_error = 2131297429;
  /**
   * The tv_ names ending in _smv run 2131297430 to 2131297432, right after tv_add_source_error at
   * 2131297429.
   */
  public static final int tv_amount_smv = 2131297430;
  public static final int tv_detail_smv = 2131297431;
  public static final int tv_label_smv = 2131297432;
  public static final int uniform = 2131297442;
  public static final int up = 2131297445;
  /**
   * view_offset_helper at 2131297495 sits 50 above up at 2131297445.
   */
  public static final int view_offset_helper = 2131297495;
  public static final int visible = 2131297499;
  public static final int widget_viewstub_as = 2131297513;
  /**
   * Highest value, 2131297517. Every constant here is positive and well below the int maximum of
   * 2147483647, so none overflows or reads as negative.
   */
  public static final int wrap_content = 2131297517;
}
