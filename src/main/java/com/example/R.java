package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060022;

    public static int purple_200 = 0x7f06005c;

    public static int purple_500 = 0x7f06005d;

    public static int purple_700 = 0x7f06005e;

    public static int teal_200 = 0x7f06006b;

    public static int teal_700 = 0x7f06006c;

    public static int white = 0x7f060071;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f08007c;

    public static int ic_launcher_foreground = 0x7f08007d;
  }

  public static final class font {
    private font() {}

    public static int inter = 0x7f090000;

    public static int plus_jakarta_sans = 0x7f090001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001e;

    public static int booking_details_title = 0x7f10001f;

    public static int brand_tagline = 0x7f100020;

    public static int brand_title = 0x7f100021;

    public static int choose_buddy_title = 0x7f100029;

    public static int confirm_and_book = 0x7f10003e;

    public static int default_web_client_id = 0x7f100044;

    public static int end_service = 0x7f100046;

    public static int firestore_database_id = 0x7f100051;

    public static int gcm_defaultSenderId = 0x7f100052;

    public static int get_started_google = 0x7f100056;

    public static int google_api_key = 0x7f100057;

    public static int google_app_id = 0x7f100058;

    public static int google_crash_reporting_api_key = 0x7f100059;

    public static int google_storage_bucket = 0x7f10005a;

    public static int hero_subtitle = 0x7f10005b;

    public static int live_tracking_title = 0x7f10005e;

    public static int my_bookings_title = 0x7f100098;

    public static int ondemand_help = 0x7f10009b;

    public static int ongoing_service_title = 0x7f10009c;

    public static int payment_title = 0x7f10009d;

    public static int popular_near_you = 0x7f10009e;

    public static int project_id = 0x7f10009f;

    public static int rate_buddy_title = 0x7f1000a2;

    public static int safe_verified = 0x7f1000a3;

    public static int search_placeholder = 0x7f1000a5;

    public static int select_service_title = 0x7f1000a6;

    public static int share_live_location = 0x7f1000a8;

    public static int submit_review = 0x7f1000ad;

    public static int trust_buddies = 0x7f1000b3;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f110110;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int update_file_paths = 0x7f130003;
  }
}
