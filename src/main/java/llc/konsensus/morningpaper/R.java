package llc.konsensus.morningpaper;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int danger = 0x7f010000;

    public static int desk = 0x7f010001;

    public static int display = 0x7f010002;

    public static int faint = 0x7f010003;

    public static int ink = 0x7f010004;

    public static int paper = 0x7f010005;

    public static int pen = 0x7f010006;

    public static int pencil = 0x7f010007;

    public static int sheet = 0x7f010008;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f020000;

    public static int ic_press = 0x7f020001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
  }

  public static final class plurals {
    private plurals() {}

    public static int book_pages = 0x7f040000;

    public static int written = 0x7f040001;

    public static int written_own = 0x7f040002;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f050000;

    public static int alarms_needed = 0x7f050001;

    public static int allow_alarms = 0x7f050002;

    public static int app_name = 0x7f050003;

    public static int calendar_not_allowed = 0x7f050004;

    public static int channel_alerts = 0x7f050005;

    public static int channel_press = 0x7f050006;

    public static int choose_printer = 0x7f050007;

    public static int choose_printer_title = 0x7f050008;

    public static int daily = 0x7f050009;

    public static int export = 0x7f05000a;

    public static int failed = 0x7f05000b;

    public static int first_change_printer = 0x7f05000c;

    public static int first_city = 0x7f05000d;

    public static int first_city_hint = 0x7f05000e;

    public static int first_city_note = 0x7f05000f;

    public static int first_make = 0x7f050010;

    public static int first_make_without_weather = 0x7f050011;

    public static int first_name = 0x7f050012;

    public static int first_name_hint = 0x7f050013;

    public static int first_no_finder = 0x7f050014;

    public static int first_no_place = 0x7f050015;

    public static int first_no_printer = 0x7f050016;

    public static int first_pick_printer = 0x7f050017;

    public static int first_prints_on = 0x7f050018;

    public static int first_time = 0x7f050019;

    public static int first_title = 0x7f05001a;

    public static int locked_to = 0x7f05001b;

    public static int no_printer = 0x7f05001c;

    public static int print = 0x7f05001d;

    public static int print_failed = 0x7f05001e;

    public static int print_job = 0x7f05001f;

    public static int print_switch = 0x7f050020;

    public static int printing = 0x7f050021;

    public static int printing_title = 0x7f050022;

    public static int secure_not_yet = 0x7f050023;

    public static int secure_printer = 0x7f050024;

    public static int settings = 0x7f050025;

    public static int settings_add_book = 0x7f050026;

    public static int settings_add_calendars = 0x7f050027;

    public static int settings_add_feed = 0x7f050028;

    public static int settings_add_hn = 0x7f050029;

    public static int settings_every_morning = 0x7f05002a;

    public static int settings_feed_hint = 0x7f05002b;

    public static int settings_look = 0x7f05002c;

    public static int settings_look_plus = 0x7f05002d;

    public static int settings_no_sources = 0x7f05002e;

    public static int settings_paper = 0x7f05002f;

    public static int settings_print_each = 0x7f050030;

    public static int settings_printer = 0x7f050031;

    public static int settings_remove = 0x7f050032;

    public static int settings_sources = 0x7f050033;

    public static int settings_time = 0x7f050034;

    public static int settings_when = 0x7f050035;

    public static int writing = 0x7f050036;
  }

  public static final class style {
    private style() {}

    public static int Theme_MorningPaper = 0x7f060000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f070000;

    public static int network_security_config = 0x7f070001;
  }
}
