/*
 * GWLib の使用例(加盟店のプログラム)。
 * コマンドラインの key=value を注文の項目として entry を送り、応答を 1 行 1 項目で表示する。
 * 設定はクラスパスの先にある example/cvsgwlib.properties から読まれる。example/run で動かす。
 */
import java.util.Iterator;
import java.util.Map;

import Jp.DradaTro.CVS.GWLib.Transaction;
import Jp.DradaTro.CVS.GWLib.TransactionFactory;

/**
 * Each argument becomes one request field, and the gateway's answer is printed one field per line.
 */
public class Example {
    public static void main(String[] args) {
        Transaction trn = TransactionFactory.createInstance();
        // The request starts with the values from the settings, and arguments with the same key
        // overwrite them.
        Map request = TransactionFactory.createRequest();
        for (int i = 0; i < args.length; i++) {
            int idx = args[i].indexOf('=');
            // Splits at the first '=' only, so "note=a=b" gives key note and value a=b; every
            // argument is expected to hold an '='.
            request.put(args[i].substring(0, idx), args[i].substring(idx + 1));
        }
        // Sends with the command "entry"; the answer's fields print in the order of the map's key
        // iterator.
        Map response = trn.sendMServer("entry", request);
        for (Iterator iter = response.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            System.out.println(key + ": " + response.get(key));
        }
    }
}
