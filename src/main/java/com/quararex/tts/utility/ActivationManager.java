/*
 * Keeps a per-package permission table in two places: in memory in TtsGlobals.cache, and on disk
 * in the ActivateTable of the Tingting.db database. Each entry maps a caller's package name,
 * optionally limited to a protocol-version range, to a required level. syncActivateTable runs
 * first: it clears the cache, then either seeds both stores from the built-in list (when the
 * stored permissonVersion is below 86) or reloads the cache from the table. saveActivateTable
 * replaces the table with the levels of a RecommendInfo and merges them into the cache.
 * isPackageActivated answers from the cache alone, so it sees only what the other two methods have
 * loaded, and all three share a key format that carries a range as a "_#?min#?max" suffix.
 */
package com.quararex.tts.utility;

import static com.quararex.tts.utility.TtsGlobals.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quararex.tts.util.RecommendInfo;

/**
 * Static-only holder whose state is the three template entries below plus the shared
 * TtsGlobals.cache.
 */
public final class ActivationManager {

    /**
     * Template for packages admitted without a version range; the seeding step points most keys at
     * this one instance, so a change to its fields shows up under every such key.
     */
    private static RangeInfo plainEntry = new RangeInfo();
    /**
     * Template seeded with TtsGlobals.integerZero as its level; a check passes when the stored
     * level is at most the requested one, so a lower stored level admits callers asking at lower
     * levels.
     */
    private static RangeInfo serviceEntry = new RangeInfo();

    /**
     * Template for the one seeded entry limited to protocol versions 0 through 5000;
     * isPackageActivated accepts it only through a name that carries a numeric version suffix.
     */
    private static RangeInfo limitedEntry = new RangeInfo();

    /**
     * Rebuilds TtsGlobals.cache from scratch and must run before isPackageActivated results mean
     * anything. When the stored permissonVersion is under 86 it discards all rows and reseeds
     * table and cache from the list below; otherwise the table, possibly written by
     * saveActivateTable, is the only source and the list is ignored.
     */
    public static void syncActivateTable(Context context) {
		SharedPreferences prefs
		= context.getSharedPreferences("com.quararex.tts.service_preference",
		      0);
		// A missing preference reads as -1, which is under 86, so a first run always takes the
		// seeding branch.
		int version = prefs.getInt("permissonVersion",-1);
        // Clearing first means packages no longer in the table or list stop being admitted after
        // this call.
        TtsGlobals.cache.clear();

        // The templates are set here on each call, before any key points at them.
        plainEntry.level = TtsGlobals.integerOne;
        serviceEntry.level = TtsGlobals.integerZero;

        // Only limitedEntry gets an explicit range; the other two keep whatever min and max a new
        // RangeInfo has, and the write loop below adds a suffix only when both differ from -1.
        limitedEntry.level = TtsGlobals.integerOne;
        limitedEntry.minVersion = 0;
        limitedEntry.maxVersion = 5000;

        // coopLock serializes this method with saveActivateTable, so the two never open, rewrite
        // and close the database at the same time.
        synchronized(TtsGlobals.coopLock) {
          SQLiteDatabase database = context.openOrCreateDatabase("Tingting.db", 0, null);

          // Creates the table on first use, so both the delete and the select below have a table
          // to work on.
          database.execSQL("CREATE TABLE IF NOT EXISTS ActivateTable (PackageName TEXT PRIMARY KEY," +
                "Level INTEGER)");

          database.execSQL("CREATE TABLE IF NOT EXISTS ActivateTable (PackageName TEXT PRIMARY KEY," +
          "Level INTEGER)");
          // 86 marks this revision of the built-in list; once the list is written the preference
          // is raised to 86, and later calls take the loading branch.
          if(version<86)
          {
              // Rows from an earlier list or a saved RecommendInfo are dropped, so the table ends
              // up holding only the seeded keys.
              database.delete("ActivateTable", null, null);

              // Keys are exact package names, and a repeated put overwrites, so each name keeps
              // the last template given for it.
              cache.put("com.quararex.tts.service", serviceEntry);

              cache.put("com.quararex.TextReader", plainEntry);
              cache.put("com.quararex.speech.assitant", serviceEntry);
              cache.put("snda.in.ttsdemo", serviceEntry);
              cache.put("cn.eben.tts", plainEntry);
              cache.put("com.sdo.crm.kf", plainEntry);
              cache.put("com.moji.mjweather", plainEntry);
              cache.put("com.example.android.tts", plainEntry);
              cache.put("com.szborqs.book",plainEntry);
              cache.put("com.reweibo.duanzi", plainEntry);

              cache.put("com.ikentop.weiboTTS", plainEntry);

              cache.put("com.qidian.QDReader", plainEntry);
              cache.put("com.sohu.newsclient", plainEntry);

              cache.put("com.quararex.talkingpanda2d", plainEntry);
              cache.put("com.kingreader.framework", plainEntry);
              cache.put("com.duokan.reader", plainEntry);
              cache.put("com.quararex.youni", plainEntry);

              cache.put("com.hmilxin.tts", plainEntry);
              cache.put("com.appspot.scurss", plainEntry);
              cache.put("com.johnsmith.surf", plainEntry);
              cache.put("com.thinkit.shortsari", plainEntry);
              cache.put("com.intorherain.read", plainEntry);
              cache.put("com.ebuinfo.train", plainEntry);
              cache.put("com.zs.LoopToCall", plainEntry);
              cache.put("com.love999.tts.car", plainEntry);
              cache.put("com.ebuinfo.yihu", plainEntry);
              cache.put("com.quararex.cloudary", plainEntry);

              cache.put("com.toonan.rental", plainEntry);

              cache.put("com.jyq.namespace", plainEntry);
              cache.put("com.yaxin.ttswebtext", plainEntry);
              cache.put("com.wuhao.smartcar", plainEntry);
              cache.put("com.echoStudio.robot", plainEntry);
              cache.put("com.myself.walkman", plainEntry);
              cache.put("com.mark.yuying", plainEntry);
              cache.put("com.android.sam.voice.assist", plainEntry);
              cache.put("com.zihua.android.gpsTrackerSMS", plainEntry);
              cache.put("com.yao.mapapi", plainEntry);
              cache.put("com.tianming", plainEntry);
              cache.put("com.kirect.tts.test", plainEntry);
              cache.put("com.txtspeak.test", plainEntry);
              cache.put("com.hc.tq.activity", plainEntry);
              cache.put("vs.harich.tts.demo", plainEntry);
              cache.put("com.omcar.demo", plainEntry);
              cache.put("he.subwayNora.newsReader.tingtingtest", plainEntry);
              cache.put("com.chongdong.cloud", plainEntry);
              cache.put("com.sobey.CallVoiceReport", plainEntry);
              cache.put("org.android.tts.figure", plainEntry);
              cache.put("com.calltts.activity", plainEntry);
              cache.put("com.colormar.iWeather", plainEntry);
              cache.put("com.turbocms.smartnews", plainEntry);
              cache.put("com.zhoujun.speechbook", plainEntry);
              cache.put("net.flyingwind.voiceclock", plainEntry);
              cache.put("net.flyingwind.mvhelper", plainEntry);
              cache.put("com.metek.weather", plainEntry);
              cache.put("com.quararex.voice_message", plainEntry);
              cache.put("com.tts.reader", plainEntry);
              cache.put("com.anyview", plainEntry);
              cache.put("cn.wangfang.domin", plainEntry);
              cache.put("cn.edu.buaa.nlsde.navigation", plainEntry);
              cache.put("com.zhangwei.tingtingTTS", plainEntry);
              cache.put("com.lzb", plainEntry);
              cache.put("com.wjl.tts", plainEntry);
              cache.put("com.chinatelecom.tts.main", plainEntry);
              cache.put("com.liuyang.papers", plainEntry);

              // The only range-limited key: the loop below stores it with "_#?0#?5000" appended,
              // and callers must present it as the name plus "_" and a version from 0 to 5000,
              // e.g. name_120.
              cache.put("com.qidian.SingleReader.B", limitedEntry);
              cache.put("com.ichliebephone", plainEntry);
              cache.put("com.zjcds.ding.speak", plainEntry);
              cache.put("com.ltz.reader", plainEntry);
              cache.put("com.peter.ficition", plainEntry);
              cache.put("com.nd.android.pandareader", plainEntry);
              cache.put("com.jiasoft.swreader", plainEntry);
              cache.put("com.zfibs.input", plainEntry);
              cache.put("com.yelin.walklisten", plainEntry);
              cache.put("android.com.read", plainEntry);

              cache.put("com.essence.tts.tingting", plainEntry);
              cache.put("com.fan.speaksms", plainEntry);
              cache.put("com.iBookStar.activity", plainEntry);

              cache.put("com.chengruisoft.testChinese", plainEntry);
              cache.put("com.shincogps.naviasst", plainEntry);
              cache.put("com.ebuinfo.yixing", plainEntry);

              cache.put("com.icheker.hidige.vipdriver", plainEntry);
              cache.put("cn.zj.callershow", plainEntry);
              cache.put("com.sarbar", plainEntry);

              cache.put("com.voice.assistant.main", plainEntry);
              cache.put("com.iori.tts", plainEntry);
              cache.put("com.calls.tts.test", plainEntry);
              cache.put("com.mrkj.fd", plainEntry);
              cache.put("com.businessvalue.android.app", plainEntry);
              cache.put("com.qdqss.activity", plainEntry);
              cache.put("mobi.cm120", plainEntry);
              cache.put("com.ecar.obd.ui", plainEntry);
              cache.put("com.main.zhaolei.gcd", plainEntry);
              cache.put("com.beekee.yantaihospital", plainEntry);
              cache.put("com.mark.mysecretary", plainEntry);
              cache.put("com.chen.tts", plainEntry);
              cache.put("com.ecjtu.smarteyes", plainEntry);
              cache.put("ws.com", plainEntry);
              cache.put("com.lyh.tianqibao", plainEntry);
              cache.put("com.rabby.reminder", plainEntry);
              cache.put("com.guet.yuyi", plainEntry);
              cache.put("com.yamachan.tts", plainEntry);
              cache.put("duxinwen.yunweifan.apk", plainEntry);
              cache.put("org.siso.smstranslator", plainEntry);
              cache.put("com.bjjt", plainEntry);
              cache.put("com.lezo.tts", plainEntry);
              cache.put("com.telink.codec", plainEntry);
              cache.put("com.xinruan.readgraph", plainEntry);
              cache.put("com.ukantou.client.android.kb", plainEntry);
              cache.put("com.chance.tts", plainEntry);
              cache.put("com.lucy.bobao", plainEntry);
              cache.put("tts.demo1", plainEntry);
              cache.put("com.lecan.tts.service", plainEntry);
              cache.put("com.xiaoi.platform", plainEntry);
              cache.put("com.aragoncd.apps.toolbook", plainEntry);
              cache.put("cd.my.tx", plainEntry);
              cache.put("www.icdut.net.app", plainEntry);
              cache.put("com.letusread.activity", plainEntry);
              cache.put("com.cox.tts", plainEntry);
              cache.put("com.nd.android.pandareader_play", plainEntry);
              cache.put("xbw.sysu", plainEntry);
              cache.put("com.ywt.ivphone", plainEntry);
              cache.put("com.mindpro.taxi.call", plainEntry);
              cache.put("com.staroud.tts", plainEntry);
              cache.put("cn.microvideo.android.etc", plainEntry);
              cache.put("com.spk.word", plainEntry);
              cache.put("com.huawei.vassistant", plainEntry);
              cache.put("com.tontwo", plainEntry);
              cache.put("com.sogou.activity.src", plainEntry);
              cache.put("com.driver", plainEntry);
              cache.put("com.hosmart.pit", plainEntry);
              cache.put("com.wowenwen.yy", plainEntry);
              cache.put("com.wf.tts.test", plainEntry);
              cache.put("com.example.tellyouwhoiscallingyou", plainEntry);
              cache.put("com.sms.tts.speak", plainEntry);
              cache.put("com.cp.common.tts", plainEntry);
              cache.put("com.hello.tts", plainEntry);
              cache.put("com.example.reportusesndaitts", plainEntry);
              cache.put("Voice.ck.tts.test", plainEntry);
              cache.put("com.quararex.svca", plainEntry);
              cache.put("com.suning.mobile.subook", plainEntry);
              cache.put("com.highcom.android.frame", plainEntry);
              cache.put("com.afanti.test", plainEntry);
              cache.put("com.beautifulgirl.yixiang", plainEntry);
              cache.put("cn.com.livallradar", plainEntry);
              cache.put("com.android.sunmin.telephonedirectory", plainEntry);
              cache.put("lss.com.ge", plainEntry);
              cache.put("com.ustb.tts.jinsuo", plainEntry);
              cache.put("com.sun.video", plainEntry);
              cache.put("com.ustb.tts.js", plainEntry);
              cache.put("cn.android.iimob.itale", plainEntry);
              cache.put("com.bx.tts.test", plainEntry);
              cache.put("com.dracode.autotraffic.easytaxi", plainEntry);
              cache.put("src.speek.com", plainEntry);
              cache.put("com.zhu.speakchinese", plainEntry);
              cache.put("cn.baiing.voice", plainEntry);
              cache.put("com.beidou", plainEntry);
              cache.put("com.ebuinfo.yihang", plainEntry);
              cache.put("hpu.java.callName", plainEntry);
              cache.put("com.yinhe.hisvi", plainEntry);
              cache.put("pandafang.demo.ttsdemo", plainEntry);
              cache.put("hpu.java.call", plainEntry);
              cache.put("com.yh.Mobile", plainEntry);
              cache.put("com.yyzhaoche.android", plainEntry);
              cache.put("com.dish.activity", plainEntry);
              cache.put("com.test.tts", plainEntry);
              cache.put("com.smartdevices", plainEntry);
              cache.put("ect.emessager.esms", plainEntry);
              cache.put("ect.emessager.email", plainEntry);
              cache.put("com.yikuai", plainEntry);
              cache.put("com.voice.assistant.homefurnish", plainEntry);
              cache.put("com.android.mytts", plainEntry);
              cache.put("com.ty.audio", plainEntry);
              cache.put("org.father.read.chat", plainEntry);
              cache.put("com.bb.phone_helper", plainEntry);
              cache.put("com.Navigate.Map.streetnavigate", plainEntry);
              cache.put("com.idache.carpick.driver.android", plainEntry);
              cache.put("com.xjp.test", plainEntry);
              cache.put("com.cn.aisky.android", plainEntry);
              cache.put("com.mindpro.calltaxi_share.calltaxi", plainEntry);
              cache.put("com.mtf.utility", plainEntry);
              cache.put("org.henry.xvoicereader", plainEntry);
              cache.put("com.amr.anonymousreader.activity", plainEntry);
              cache.put("com.iBookStar.activityHd", plainEntry);
              cache.put("com.kuaidache.taxidriver", plainEntry);
              cache.put("whisper.activity", plainEntry);
              cache.put("com.zll.fm.test", plainEntry);
              cache.put("com.olive.esbook2012", plainEntry);
              cache.put("com.gpsuser.activity", plainEntry);
              cache.put("com.alarmclock.tts", plainEntry);
              cache.put("com.epaylinks.kingdom.nfcreader", plainEntry);
              cache.put("in.wimi.lvyou", plainEntry);
              cache.put("net.vvbaby.stories", plainEntry);
              cache.put("com.jeejen.family", plainEntry);
              cache.put("net.ismartinfo.otic", plainEntry);
              cache.put("com.vkrun.hellochinese", plainEntry);
              cache.put("com.read", plainEntry);
              cache.put("com.xuexin.project", plainEntry);
              cache.put("com.sms.speak", plainEntry);
              cache.put("com.xdcxtx.Mcar", plainEntry);
              cache.put("com.cyanseed.learning", plainEntry);
              cache.put("com.tim.message", plainEntry);
              cache.put("com.gxfm.city", plainEntry);
              cache.put("com.china.client.news", plainEntry);
              cache.put("com.suiyixing.tts", plainEntry);
              cache.put("cn.dzu", plainEntry);
              cache.put("com.tts.speak", plainEntry);
              cache.put("com.landicorp.android.Tts", plainEntry);
              cache.put("com.shenghe.bank", plainEntry);
              cache.put("com.jiajia.tts", plainEntry);
              cache.put("cn.chanceit.msgcenter", plainEntry);
              cache.put("com.longcai.android.vaccine", plainEntry);
              cache.put("com.china.tvclient.news", plainEntry);
              cache.put("com.quararex.tts.mark_test", plainEntry);
              cache.put("com.smp", plainEntry);
              cache.put("com.happyelements.car", plainEntry);
              cache.put("com.iflytek.mscdemo", plainEntry);
              cache.put("li.qiehanzi2", plainEntry);
              cache.put("com.easyuse.app", plainEntry);
              cache.put("com.gozone.tts.test", plainEntry);
              cache.put("com.lenwotion.sendsms", plainEntry);
              cache.put("com.lenwotion.chat", plainEntry);
              cache.put("com.dju.JiaReader", plainEntry);
              cache.put("com.dlnu.mainView", plainEntry);
              cache.put("com.tadu.android", plainEntry);
              cache.put("com.casco.ctc.run", plainEntry);
              cache.put("com.cheng.read", plainEntry);
              cache.put("com.gozone.tts.voice", plainEntry);
              cache.put("com.example.test", plainEntry);
              cache.put("com.insolomo.taxiradar4car", plainEntry);
              cache.put("com.huangtao.campusmobilenavigationdemo", plainEntry);
              cache.put("com.spirit.spiritmap", plainEntry);
              cache.put("com.example.tts.read", plainEntry);
              cache.put("cn.boom.app", plainEntry);
              cache.put("com.gaofei.dudu", plainEntry);
              cache.put("com.ss.xx", plainEntry);
              cache.put("com.lr.dudu", plainEntry);
              cache.put("com.justread.activity", plainEntry);
              cache.put("com.victor.clock", plainEntry);
              cache.put("com.cj.hanzi", plainEntry);
              cache.put("com.cj.hz", plainEntry);
              cache.put("net.endlessstudio.speechtest", plainEntry);
              cache.put("com.lenwotion.travel", plainEntry);
              cache.put("com.example.uisample", plainEntry);
              cache.put("com.mylife.ebook.readbook", plainEntry);
              cache.put("com.yaoo.qlauncher", plainEntry);
              cache.put("com.comebooks.reader", plainEntry);
              cache.put("com.cellular.highspeed.assistant", plainEntry);
              cache.put("com.android.cat", plainEntry);
              cache.put("com.yitu.suiyixing", plainEntry);
              cache.put("com.docin.docincloudreader", plainEntry);
              cache.put("com.best.android.bexrunner", plainEntry);
              cache.put("com.htjx.android", plainEntry);
              cache.put("com.language.demo", plainEntry);
              cache.put("com.yaooxin.qlauncher", plainEntry);
              cache.put("com.yyzhaoche.androids", plainEntry);
              cache.put("net.endlessstudio.tts", plainEntry);
              cache.put("com.hljzr.xiaoying.taxisiji.activity", plainEntry);
              cache.put("com.go.texi", plainEntry);
              cache.put("com.quararex.mm.test", plainEntry);
              cache.put("com.unisits.unisitssolution", plainEntry);
              cache.put("com.leyong.tingzhinews", plainEntry);
              cache.put("com.aedu.ui", plainEntry);
              cache.put("com.oscar.test", plainEntry);
              cache.put("com.exynoz.duoer", plainEntry);
              cache.put("org.dushuren", plainEntry);
              cache.put("com.unisits.highwaydrivingguide", plainEntry);
              cache.put("cn.summerworks.tts", plainEntry);
              cache.put("com.redgood.tiger", plainEntry);
              cache.put("com.lhb.activity", plainEntry);
              cache.put("com.yz.tts.test", plainEntry);
              cache.put("com.blueland.taxi", plainEntry);
              cache.put("com.zzcm.yyassistant.client.home", plainEntry);
              cache.put("com.example.a_xiongmao", plainEntry);
              cache.put("com.lcg.haoreader", plainEntry);
              cache.put("com.tts.test", plainEntry);
              cache.put("com.routon", plainEntry);
              cache.put("com.sun.mass", plainEntry);
              cache.put("com.junyi.client", plainEntry);
              cache.put("com.nbjunyi", plainEntry);
              cache.put("com.ockgis.tts", plainEntry);
              cache.put("com.hck.test", plainEntry);
              cache.put("com.hck.laoke", plainEntry);
              cache.put("com.mrx.barcode", plainEntry);
              cache.put("com.voiceassistant.main.tts", plainEntry);
              cache.put("com.carinsight", plainEntry);
              cache.put("com.xfsapp.yjt", plainEntry);

              // Writes every cache entry as a row; because the table has only two columns, any
              // range is encoded into the PackageName column, and the loading branch and
              // saveActivateTable parse it back out.
              for(String k:cache.keySet())
              {
            	  RangeInfo info = cache.get(k);

                  Integer v = cache.get(k).level;
                  String  kst = k;
                  // a version range is stored as a suffix of the package name
                  if(info.minVersion!=-1&&info.maxVersion!=-1)
                  {
                  	// Example: min 0 and max 5000 append "_#?0#?5000" to the name, which the
                  	// parser splits at the last "_#?" and the last "#?".
                  	kst +="_#?"+info.minVersion+"#?"+info.maxVersion;
                  }
                  // PackageName is the primary key, so if two cache keys encoded to the same
                  // string, the second insert would add no row.
                  ContentValues values= new ContentValues();
                  values.put("PackageName", kst);
                  values.put("Level", v);
                  database.insert("ActivateTable", null, values);
                  String message="name: "+kst+" level:"+v;
              }
              // The version is recorded only after all rows are inserted, so if a step above
              // throws, it stays below 86 and the next call seeds again.
              SharedPreferences.Editor editor = prefs.edit();

      		  editor.putInt("permissonVersion", 86);

      		  // commit writes synchronously, so the new version is stored before the lock is
      		  // released.
      		  editor.commit();
          }
          else
          {
              // Loads every row; the cache was cleared above, so afterwards it holds only what the
              // table holds.
              Cursor cursor = database.rawQuery("SELECT * FROM ActivateTable", null);

              int packageNameIndex = cursor.getColumnIndex("PackageName");
              int levelIndex = cursor.getColumnIndex("Level");

              // moveToFirst returns false for an empty table, which leaves the cache empty and
              // makes every check fail.
              boolean moreRecords=cursor.moveToFirst();
              if(moreRecords)
              {
                  do{
                      String key=cursor.getString(packageNameIndex);
                      int b = -1,c = -1;
                      // For "pkg_#?0#?5000", srgin points at "_#?" and end at the last "#?", so
                      // the substrings give b = 0, c = 5000 and key = "pkg"; a key without "_#?"
                      // keeps -1 for both.
                      int srgin=key.lastIndexOf("_#?");
                      int end = key.lastIndexOf("#?");
                      if(srgin!=-1&&end!=-1)
                      {
                      	b =Integer.valueOf(key.substring(srgin+3, end));
                      	c =Integer.valueOf(key.substring(end+2));
                      	key = key.substring(0,srgin);
                      }
                      // Each row gets a fresh RangeInfo, unlike the shared templates, so loaded
                      // entries do not affect one another.
                      RangeInfo info = new RangeInfo();
                      info.level = cursor.getInt(levelIndex);
                      info.minVersion = b;
                      info.maxVersion = c;
                      cache.put(key, info);
                  }while(cursor.moveToNext());
              }

              cursor.close();
          }
          // Each call opens and closes its own handle, so nothing holds the database between
          // calls.
          database.close();
        }
    }

    /**
     * Replaces the whole table with info.levels and adds the same entries to the cache, using the
     * "_#?min#?max" key format of syncActivateTable. The cache is not cleared here, so keys
     * missing from info.levels stay admitted until the next syncActivateTable, which reads this
     * table once permissonVersion is 86.
     */
    public static void saveActivateTable(Context context, RecommendInfo info) {
        synchronized(TtsGlobals.coopLock) {
          SQLiteDatabase database = context.openOrCreateDatabase("Tingting.db", 0, null);
          database.execSQL("CREATE TABLE IF NOT EXISTS ActivateTable (PackageName TEXT PRIMARY KEY," +
                "Level INTEGER)");
          // Deleting all rows first makes the table an exact copy of info.levels.
          database.delete("ActivateTable", null, null);

          for(String k:info.levels.keySet())
          {
        	  Integer v= info.levels.get(k);
              ContentValues values= new ContentValues();
              values.put("PackageName", k);
              values.put("Level", v);
              // The row keeps the key with its suffix so a later syncActivateTable can recover the
              // range; only the cache key is stripped.
              database.insert("ActivateTable", null, values);
              int b = -1,c = -1;
              // Same parsing as the loading branch of syncActivateTable: "pkg_#?10#?20" yields b =
              // 10, c = 20 and cache key "pkg".
              int srgin=k.lastIndexOf("_#?");
              int end = k.lastIndexOf("#?");
              if(srgin!=-1&&end!=-1)
              {
              	b =Integer.valueOf(k.substring(srgin+3, end));
              	c =Integer.valueOf(k.substring(end+2));
              	k = k.substring(0,srgin);
              }
              RangeInfo entry = new RangeInfo();
              entry.level=v;
              entry.minVersion=b;
              entry.maxVersion=c;
              // Overwrites any cached entry with the same bare name, including one seeded from the
              // built-in list.
              cache.put(k, entry);
          }

          database.close();
        }
    }

    /**
     * Returns true when pkg may use the engine at the given level. An exact key match succeeds
     * only for entries without a range; otherwise the text after the last "_" is read as a
     * protocol version and checked against the range stored under the name before it. Both paths
     * also require the stored level to be no greater than level.
     */
    public static boolean isPackageActivated(String pkg, Integer level) {
    	boolean result= false;
        // A name that is not cached as such may still match in the form name_version.
        if (!cache.containsKey(pkg))
        {
        	// Example: "app_120" splits at index 3 into "app" and "120"; a name with no "_", or
        	// whose prefix is not cached, returns false.
        	int countlen=pkg.lastIndexOf("_");
        	if(countlen!=-1&&cache.containsKey(pkg.substring(0, countlen)))
        	{
        		try {
        			// A non-numeric suffix such as "app_beta" throws NumberFormatException, which
        			// is caught below and reported as false.
        			int protocalVersion =Integer.valueOf(pkg.substring(countlen+1));
        			String name = pkg.substring(0, countlen);
        			//以下为规划过的字段(支持整数直接为协议号)
        			if(protocalVersion>=cache.get(name).minVersion&&protocalVersion<=cache.get(name).maxVersion
        				 &&cache.get(name).level<=level)
        				result=true;
        			}
        		 catch (Exception e) {
        			e.toString();
    				// Any failure while parsing or comparing counts as not activated.
    				result=false;
    			}
        	}
        }
        else
        {

    	  // A ranged entry cannot be matched by its bare name: with min 0 and max 5000 this test
    	  // fails even at a high level, so such callers must append a version.
    	  if (cache.get(pkg).minVersion==-1&&cache.get(pkg).maxVersion==-1&&cache.get(pkg).level <= level)
          {
    		  result=true;
          }
        }
        // Stays false unless one of the two checks above set it.
        return result;
    }
}
