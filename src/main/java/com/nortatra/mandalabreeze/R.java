package com.nortatra.mandalabreeze;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034218;
        public static int onpresslist = 2131035046;

        private color() {}
    }

    public static final class drawable {
        public static int bg = 2131165305;
        public static int bg_grid_normal = 2131165306;
        public static int bg_grid_selected = 2131165307;
        public static int bgpopup = 2131165308;
        public static int bgwindows = 2131165309;
        public static int blueicon = 2131165310;
        public static int buttonshape = 2131165319;
        public static int giphy = 2131165344;
        public static int icojoyfull = 2131165368;
        public static int iconapp = 2131165369;
        public static int iconchakrabalan = 2131165370;
        public static int iconchakraclean = 2131165371;
        public static int iconclearing = 2131165372;
        public static int icondefault = 2131165373;
        public static int iconemo = 2131165374;
        public static int iconemotion = 2131165375;
        public static int iconfitness = 2131165376;
        public static int iconjoyful = 2131165377;
        public static int iconmeditation = 2131165378;
        public static int iconmental = 2131165379;
        public static int iconmentalboost = 2131165380;
        public static int iconnosound = 2131165381;
        public static int iconpeaceful = 2131165382;
        public static int iconphy = 2131165383;
        public static int iconprotect = 2131165384;
        public static int iconrelax = 2131165385;
        public static int iconrest = 2131165386;
        public static int iconright = 2131165387;
        public static int iconscan = 2131165388;
        public static int iconscang = 2131165389;
        public static int iconschuman = 2131165390;
        public static int iconshield = 2131165391;
        public static int iconsocial = 2131165392;
        public static int iconsolf = 2131165393;
        public static int iconsound = 2131165394;
        public static int iconstress = 2131165395;
        public static int iconstudying = 2131165396;
        public static int iconvitality = 2131165397;
        public static int iconwonderful = 2131165398;
        public static int icopreset = 2131165399;
        public static int items = 2131165400;
        public static int list_item_selector = 2131165401;
        public static int listselecthilight = 2131165402;
        public static int loadingww = 2131165403;
        public static int mscannotice = 2131165426;
        public static int resized_icon = 2131165478;
        public static int scngifblue = 2131165479;
        public static int scngifgreen = 2131165480;
        public static int scngifred = 2131165481;
        public static int vecaddbtn = 2131165485;
        public static int vecbookicon = 2131165486;
        public static int veclistaddbtn = 2131165487;
        public static int vecrefreshbtn = 2131165488;
        public static int vecreturnbtn = 2131165489;
        public static int vecsavebtn = 2131165490;
        public static int vecsettingbtn = 2131165491;
        public static int vecuploadbtn = 2131165492;

        private drawable() {}
    }

    public static final class font {
        public static int rubiklight = 2131230720;
        public static int rubikregular = 2131230721;

        private font() {}
    }

    public static final class id {
        public static int addbtn = 2131296327;
        public static int addlibbtn = 2131296328;
        public static int backbtn = 2131296357;
        public static int basicnamedes = 2131296360;
        public static int bleaddrv = 2131296364;
        public static int bledevice = 2131296365;
        public static int bledevices = 2131296366;
        public static int blenamev = 2131296367;
        public static int btn_close_popup = 2131296375;
        public static int btn_upload_popup = 2131296376;
        public static int confcreate = 2131296401;
        public static int descriptiontxt = 2131296426;
        public static int fab = 2131296468;
        public static int fabsetting = 2131296469;
        public static int gifImageView = 2131296489;
        public static int gridLayout = 2131296494;
        public static int haadbox = 2131296498;
        public static int heading = 2131296500;
        public static int headlay = 2131296501;
        public static int icon = 2131296511;
        public static int iconbasicdes = 2131296514;
        public static int intepurt = 2131296524;
        public static int itemTitle = 2131296529;
        public static int item_checkbox = 2131296530;
        public static int item_text = 2131296531;
        public static int listnameshow = 2131296547;
        public static int listview = 2131296548;
        public static int listviewpro = 2131296549;
        public static int loadingGif = 2131296550;
        public static int loadingversion = 2131296551;
        public static int name = 2131296613;
        public static int period = 2131296668;
        public static int popup_desitem = 2131296671;
        public static int popup_scannotice = 2131296672;
        public static int presetView = 2131296675;
        public static int presetnameshow = 2131296676;
        public static int refreshbtnbt = 2131296683;
        public static int savebtn = 2131296696;
        public static int scanbtn = 2131296699;
        public static int soundlayout = 2131296733;
        public static int soundlayoutp = 2131296734;
        public static int soundswitch = 2131296735;
        public static int soundtext = 2131296736;
        public static int timscn = 2131296796;
        public static int uploadbtn = 2131296821;
        public static int whattopair = 2131296835;

        private id() {}
    }

    public static final class layout {
        public static int activity_bluetoothsearchview = 2131492892;
        public static int activity_mainview = 2131492893;
        public static int activity_presetcreateview = 2131492894;
        public static int activity_presetview = 2131492895;
        public static int activity_scanresultview = 2131492896;
        public static int activity_scanview = 2131492897;
        public static int activity_splashscreen = 2131492898;
        public static int activity_uploadview = 2131492899;
        public static int grid_item = 2131492916;
        public static int item_dialogfreqdescription = 2131492919;
        public static int item_listble = 2131492920;
        public static int item_listitem = 2131492921;
        public static int item_listone = 2131492922;
        public static int item_loading = 2131492923;
        public static int item_scannotice = 2131492924;
        public static int item_showdescription = 2131492925;
        public static int itemlist_menu = 2131492926;
        public static int itemlistpopup_checkbox = 2131492927;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;

        private mipmap() {}
    }

    public static final class raw {
        public static int succs = 2131755008;

        private raw() {}
    }

    public static final class string {
        public static int addnewfreq = 2131820571;
        public static int addselected = 2131820572;
        public static int advanceset = 2131820573;
        public static int advancesetdes = 2131820574;
        public static int app_name = 2131820578;
        public static int arbics = 2131820580;
        public static int autoscn = 2131820581;
        public static int basicdescription = 2131820582;
        public static int blue = 2131820583;
        public static int bluetoothenable = 2131820584;
        public static int canc = 2131820597;
        public static int cancels = 2131820598;
        public static int cannotopenapkdownload = 2131820599;
        public static int changecolor = 2131820600;
        public static int checkapkdownload = 2131820604;
        public static int cnsim = 2131820608;
        public static int cntrd = 2131820609;
        public static int conf = 2131820628;
        public static int conftodel = 2131820629;
        public static int createnewpro = 2131820630;
        public static int customfreq = 2131820631;
        public static int customprogram = 2131820632;
        public static int cyan = 2131820633;
        public static int defpro = 2131820636;
        public static int delbtn = 2131820637;
        public static int des = 2131820638;
        public static int donotinterupt = 2131820639;
        public static int downloadapk = 2131820640;
        public static int dutch = 2131820642;
        public static int edit = 2131820643;
        public static int english = 2131820644;
        public static int failtoconnectdevice = 2131820650;
        public static int french = 2131820651;
        public static int freq = 2131820652;
        public static int german = 2131820653;
        public static int green = 2131820654;
        public static int harmo = 2131820655;
        public static int hungarian = 2131820657;
        public static int ignore = 2131820659;
        public static int init = 2131820662;
        public static int insfreq = 2131820663;
        public static int insprogname = 2131820664;
        public static int invalidinput = 2131820665;
        public static int isdel = 2131820666;
        public static int japanese = 2131820668;
        public static int lang = 2131820669;
        public static int librarys = 2131820670;
        public static int locationrequest = 2131820671;
        public static int magenta = 2131820755;
        public static int manualscn = 2131820756;
        public static int modeset = 2131820779;
        public static int newblue = 2131820849;
        public static int newblues = 2131820850;
        public static int newupdateavailable = 2131820851;
        public static int next = 2131820852;
        public static int nopermission = 2131820853;
        public static int ok = 2131820855;
        public static int operationfail = 2131820856;
        public static int red = 2131820864;
        public static int removeop = 2131820865;
        public static int results = 2131820866;
        public static int russian = 2131820867;
        public static int scanner = 2131820868;
        public static int scanning = 2131820869;
        public static int settime = 2131820875;
        public static int setting = 2131820876;
        public static int soundoff = 2131820880;
        public static int soundon = 2131820881;
        public static int subname = 2131820886;
        public static int thai = 2131820890;
        public static int torsion = 2131820893;
        public static int totalscn = 2131820894;
        public static int turnon = 2131820895;
        public static int turnonmscan = 2131820896;
        public static int update = 2131820897;
        public static int uploadbtn = 2131820898;
        public static int uploaddone = 2131820899;
        public static int version = 2131820900;
        public static int wait = 2131820901;
        public static int white = 2131820902;
        public static int yellow = 2131820903;

        private string() {}
    }

    public static final class style {
        public static int AlertDialogCustom = 2131886082;
        public static int AppTheme = 2131886092;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {}
    }
}
