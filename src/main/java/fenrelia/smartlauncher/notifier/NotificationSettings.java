package fenrelia.smartlauncher.notifier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edits the blacklist: one checkbox per launchable app, checked when its notifications are ignored.
 * The set is stored under "KEY_BLACKLIST2" in the default SharedPreferences.
 */
public class NotificationSettings extends Activity {
    static final String KEY_BLACKLIST = "KEY_BLACKLIST2";

    final List<String> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        final Map<String, String> labels = new HashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            labels.put(info.activityInfo.packageName, info.activityInfo.applicationInfo.loadLabel(pm).toString());
        }
        packages.addAll(labels.keySet());
        Collections.sort(packages, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return labels.get(a).compareToIgnoreCase(labels.get(b));
            }
        });
        List<String> rows = new ArrayList<>();
        for (String pkg : packages) rows.add(labels.get(pkg));

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        Set<String> blacklist = getBlacklist();
        for (int i = 0; i < packages.size(); i++) {
            list.setItemChecked(i, blacklist.contains(packages.get(i)));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setBlacklisted(packages.get(position), list.isItemChecked(position));
            }
        });
        setContentView(list);
    }

    Set<String> getBlacklist() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet(KEY_BLACKLIST, Collections.<String>emptySet());
    }

    /** Stores a new copy of the set, so the change reaches the services' preference listeners. */
    void setBlacklisted(String pkg, boolean blacklisted) {
        Set<String> set = new HashSet<>(getBlacklist());
        if (blacklisted) set.add(pkg);
        else set.remove(pkg);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putStringSet(KEY_BLACKLIST, set).apply();
    }
}
