/*
 * Opens or shares the app's WeChat mini program through the WeChat open SDK, registered with the
 * app id from R.string.wechat_app_id. Both calls do nothing when WeChat is not installed.
 */
package com.wellelio.nutapp.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;

import java.io.ByteArrayOutputStream;

public class WechatShareUtils {
    /**
     * Original id ("gh_...") of the mini program, a setting of the WeChat account.
     */
    public static final String MINI_PROGRAM_ID = "gh_000000000000";

    private WechatShareUtils() {
    }

    public static IWXAPI createApi(Context context) {
        String appId = context.getString(R.string.wechat_app_id);
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
        return api;
    }

    public static void openMiniProgram(Context context, String miniProgramId) {
        IWXAPI api = createApi(context);
        if (!api.isWXAppInstalled()) {
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = miniProgramId;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /**
     * Sends the mini program card to a chat. Older WeChat versions open the h5 site instead.
     */
    public static void shareMiniProgram(Context context, String miniProgramId) {
        IWXAPI api = createApi(context);
        if (!api.isWXAppInstalled()) {
            return;
        }
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = Config.h5BaseUrl;
        miniProgram.userName = miniProgramId;
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        WXMediaMessage message = new WXMediaMessage(miniProgram);
        message.title = context.getString(R.string.app_name);
        message.description = context.getString(R.string.wechat_miniprogram_tips);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        if (icon != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            message.thumbData = out.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
