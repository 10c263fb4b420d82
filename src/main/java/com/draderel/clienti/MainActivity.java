/*
 * Shows a loading text, then, once it has been laid out, builds a WebView for one HTTPS site and
 * loads either its home page or its orders page. Links on the site's own host stay in the WebView.
 * Links with the spnotice scheme go to NativeAlerts, and other https, tel and mailto links open in
 * external apps. Thrown errors and renderer crashes swap the WebView for a diagnostic screen,
 * while main-frame load errors show an offline screen; both screens offer a retry. The
 * NativeAlerts.Foreground helper reads the current WebView through a supplier and is refreshed on
 * page loads and permission results, and resumed or paused with the activity.
 */
package com.draderel.clienti;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {
    private static final String SITE = "https://clienti.example";
    private WebView web;
    /**
     * The lambda reads the field each time it is called, so the helper sees whichever WebView is
     * current, or null after disposeWeb.
     */
    private final NativeAlerts.Foreground updates=new NativeAlerts.Foreground(this,()->web);
    @Override public void onCreate(Bundle b){super.onCreate(b);
        configureSystemNavigation();
        TextView loading=new TextView(this);
        loading.setText("Draderel · apertura…");
        loading.setTextSize(21);
        loading.setPadding(28,60,28,28);
        setContentView(loading);
        // Start once the loading text has been laid out.
        loading.post(new Runnable(){public void run(){startSafely();NativeAlerts.offer(MainActivity.this);updates.refresh();}});
    }
    /**
     * From API 35 the window draws edge to edge, so the content root is padded by the system bar,
     * cutout and keyboard insets, and returns CONSUMED so children don't apply them again. From
     * API 33 the back callback walks the WebView history and finishes when none is left;
     * onBackPressed does the same on older versions.
     */
    private void configureSystemNavigation(){if(Build.VERSION.SDK_INT>=35){getWindow().setDecorFitsSystemWindows(false);View root=findViewById(android.R.id.content);root.setBackgroundColor(Color.parseColor("#171923"));root.setOnApplyWindowInsetsListener((v,i)->{Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());v.setPadding(s.left,s.top,s.right,s.bottom);return WindowInsets.CONSUMED;});root.requestApplyInsets();}if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->{if(web!=null&&web.canGoBack())web.goBack();else finish();});}
    void startApp(){
        getWindow().setStatusBarColor(Color.parseColor("#171923"));
        getWindow().setNavigationBarColor(Color.parseColor("#171923"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if(Build.VERSION.SDK_INT>=29)getWindow().setNavigationBarContrastEnforced(false);
        open();}
    boolean inside(Uri u){ return "https".equals(u.getScheme()) && Uri.parse(SITE).getHost().equals(u.getHost()) && (u.getPort()==-1||u.getPort()==443);}
    /**
     * Schemes other than https, tel and mailto are dropped silently, and the toast appears when no
     * installed app handles the intent.
     */
    void external(Uri u){String scheme=u.getScheme(); if("https".equals(scheme)||"tel".equals(scheme)||"mailto".equals(scheme)){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception ignored){Toast.makeText(this,"Nessuna app disponibile per questo collegamento",Toast.LENGTH_LONG).show();}}}
    void open(){try{openWeb();}catch(Throwable t){showFailure(t);}}
    /**
     * Disposing first means a retry never leaves an old WebView attached or alive next to the new
     * one.
     */
    void openWeb(){disposeWeb();
        web=new WebView(this); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setUserAgentString(s.getUserAgentString()+" DraderelClienti/1.8 DraderelAlerts/2");
        WebView.setWebContentsDebuggingEnabled(false);
        // Returning false lets the WebView load the URL itself. spnotice links are always consumed
        // but only acted on when they come from a main-frame user gesture while the current page
        // is on the site. Subframe errors are ignored, and Riprova calls open(), which rebuilds
        // the whole WebView.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); web.setWebChromeClient(new WebChromeClient()); web.setWebViewClient(new WebViewClient(){ @Override public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){showFailure(new IllegalStateException("Il componente Android WebView ha terminato la schermata. Riprova."));return true;} @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){Uri u=r.getUrl(); if("spnotice".equals(u.getScheme())){if(r.isForMainFrame()&&r.hasGesture()&&v.getUrl()!=null&&inside(Uri.parse(v.getUrl())))NativeAlerts.handle(MainActivity.this,u);return true;}if(inside(u))return false; external(u); return true;} @Override public void onPageFinished(WebView v,String u){ CookieManager.getInstance().flush(); if(inside(Uri.parse(u)))updates.refresh();} @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){ if(r.isForMainFrame()){LinearLayout p=new LinearLayout(MainActivity.this);p.setOrientation(LinearLayout.VERTICAL);p.setPadding(30,60,30,30);TextView t=new TextView(MainActivity.this);t.setText("Connessione non disponibile. Le richieste salvate restano al sicuro. Riprova quando sei online.");t.setTextSize(18);p.addView(t);Button b=new Button(MainActivity.this);b.setText("Riprova");b.setOnClickListener(new View.OnClickListener(){public void onClick(View x){open();}});p.addView(b);setContentView(p);} }});
        // The sp-show-orders extra of the current intent picks /ordini instead of /.
        setContentView(web); web.loadUrl(SITE+(getIntent().getBooleanExtra("sp-show-orders",false)?"/ordini":"/"));}

    void startSafely(){try{startApp();}catch(Throwable t){showFailure(t);}}

    /**
     * The field is cleared before destroy so the supplier and later calls see null, and the view
     * is detached from its parent before it is destroyed; any failure during teardown is
     * swallowed.
     */
    void disposeWeb(){if(web!=null){WebView old=web;web=null;try{ViewParent p=old.getParent();if(p instanceof ViewGroup)((ViewGroup)p).removeView(old);old.destroy();}catch(Throwable ignored){}}}
    void showFailure(Throwable t){disposeWeb();
        // The report is built once and reused by the copy button, so the copied text matches what
        // is shown.
        final String report="App "+getPackageName()+"\nAndroid "+Build.VERSION.RELEASE+"\nTelefono "+Build.MANUFACTURER+" "+Build.MODEL+"\n"+Log.getStackTraceString(t);
        LinearLayout r=new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(28,48,28,28);
        TextView title=new TextView(this);
        title.setText("Draderel · avvio non completato");
        title.setTextSize(23);
        r.addView(title);
        TextView text=new TextView(this);
        text.setText("Copia i dettagli per consentirci di individuare il problema. Le richieste sul server restano salvate.");
        text.setTextSize(17);
        r.addView(text);
        TextView details=new TextView(this);details.setText(report);details.setTextIsSelectable(true);details.setTextSize(12);
        ScrollView scroll=new ScrollView(this);scroll.addView(details);
        // A height of 0 with weight 1 lets the scroll view take the remaining space, which keeps
        // both buttons on screen even with a long stack trace.
        r.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        Button copy=new Button(this);copy.setText("Copia dettagli errore");copy.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);cm.setPrimaryClip(ClipData.newPlainText("Diagnostica Draderel",report));Toast.makeText(MainActivity.this,"Dettagli copiati",Toast.LENGTH_SHORT).show();}});
        r.addView(copy);
        Button again=new Button(this);again.setText("Riprova");again.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startSafely();}});
        r.addView(again);
        setContentView(r);
    }
    /**
     * setIntent makes a later rebuild read the new extra, and a live WebView navigates to /ordini
     * at once.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i); if(web!=null&&i.getBooleanExtra("sp-show-orders",false)) web.loadUrl(SITE+"/ordini");}
    /**
     * Only request code 71 triggers a refresh; results for other codes are only passed to super.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r); if(c==71) updates.refresh();}
    @Override public void onBackPressed(){if(web!=null&&web.canGoBack())web.goBack();else super.onBackPressed();}
    @Override protected void onResume(){super.onResume(); updates.resume();}
    /**
     * The helper is paused before super.onPause, the reverse of onResume's order.
     */
    @Override protected void onPause(){updates.pause();super.onPause();}
    @Override protected void onDestroy(){disposeWeb();super.onDestroy();}
}
