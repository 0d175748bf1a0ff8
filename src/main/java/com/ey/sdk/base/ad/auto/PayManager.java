/*
 * Fronts one IPayPlugin for login, purchases, subscription queries, product info, review prompts
 * and store links. Plugin callbacks arrive on channelListener, built in the constructor, which
 * forwards each one to SDKManager's listener. For purchase success or failure it also builds a
 * pay_event report through sendPayEvent. When no plugin is set, login and pay still answer through
 * channelListener, with an empty UserInfo or a failed order; the string getters return the empty
 * string, and the remaining calls do nothing.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.service.SDKManager;

import org.json.JSONObject;

public class PayManager {

    public static volatile PayManager instance;
    public IPayPlugin plugin;
    public IChannelListener channelListener;

    public static PayManager getInstance() {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    instance = new PayManager();
                }
            }
        }
        return instance;
    }

    public PayManager() {
        initListener();
    }

    /**
     * 获取商品列表
     *
     * @return 商品列表
     */
    public String getProductInfo() {
        if (plugin == null) {
            return "";
        }
        return plugin.getProductInfo();
    }

    public final void initListener() {
        // Every callback logs and then forwards its arguments unchanged to SDKManager's listener;
        // only the two pay callbacks add a report afterwards.
        channelListener = new IChannelListener() {
            @Override
            public void onLoginResult(UserInfo userInfo) {
                Log.d("login =========================== flag:" + userInfo);
                SDKManager.getInstance().getListener().onLoginResult(userInfo);
            }

            @Override
            public void onPaySuccess(EasyOrder easyOrder) {
                Log.e("pay ================================== success pid = " + easyOrder.getProductID());
                SDKManager.getInstance().getListener().onPaySuccess(easyOrder);
                sendPayEvent(easyOrder, true);
            }

            @Override
            public void onPayFailed(EasyOrder easyOrder, String msg) {
                Log.e("pay ================================== failure msg = " + msg);
                SDKManager.getInstance().getListener().onPayFailed(easyOrder);
                sendPayEvent(easyOrder, false);
            }

            @Override
            public void onQueryResult(String type, boolean flag) {
                Log.e("pay query ================================== type = " + type + " flag=" + flag);
                SDKManager.getInstance().getListener().onQueryResult(type, flag);
            }
        };
    }

    /**
     * 登录
     */
    public void login() {
        if (plugin == null) {
            if (channelListener != null) {
                // Without a plugin, login still completes by reporting a newly constructed
                // UserInfo to the SDK listener.
                channelListener.onLoginResult(new UserInfo());
            }
            return;
        }
        plugin.login();
    }

    /**
     * 查询所有商品信息
     */
    public void queryProducts() {
        if (plugin == null) {
            return;
        }
        plugin.queryProducts();
    }

    /**
     * 查询订阅状态
     */
    public void querySubStatus() {
        if (plugin == null) {
            return;
        }
        plugin.querySubStatus();
    }

    /**
     * 评价弹窗
     */
    public void showReviewAlert() {
        if (plugin == null) {
            return;
        }
        plugin.showReviewAlert();
    }

    /**
     * 上报支付事件
     *
     * @param easyOrder 订单信息
     * @param flag      是否成功
     */
    public final void sendPayEvent(EasyOrder easyOrder, boolean flag) {
        // A null order is ignored. Otherwise its fields are copied into a JSON object, where
        // putOpt leaves out any key whose value is null.
        if (easyOrder == null) {
            return;
        }
        try {
            JSONObject paramsJson = new JSONObject();
            paramsJson.putOpt("pay_product_id", easyOrder.getProductID());
            paramsJson.putOpt("pay_order_cpid", easyOrder.getCpOrderID());
            paramsJson.putOpt("pay_order_chid", easyOrder.getChOrderID());
            paramsJson.putOpt("pay_state", easyOrder.isState() ? "1" : "0");
            paramsJson.putOpt("pay_type", easyOrder.getProductType());
            // flag picks the extra fields: failures carry code and message, successes carry
            // currency, price and token. Product, both order ids, state as 1 or 0, and type are
            // sent in both cases.
            if (!flag) {
                paramsJson.putOpt("pay_code", easyOrder.getCode());
                paramsJson.putOpt("pay_msg", easyOrder.getMsg());
            } else {
                paramsJson.putOpt("pay_currency", easyOrder.getCurrency());
                paramsJson.putOpt("pay_price", easyOrder.getPrice());
                paramsJson.putOpt("pay_token", easyOrder.getToken());
            }

            Log.i("pay event ================================== param : " + paramsJson);
            // The event goes to ReportManager.track on channel 10, and that method's name filter
            // includes pay_event, so no report plugin receives this event.
            ReportManager.getInstance().track(10, "pay_event", paramsJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化插件
     *
     * @param activity 上下文
     * @param holder   插件配置
     */
    public void initPlugin(Context activity, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof IPayPlugin)) {
            Log.w("plugin is not implement IPay");
            return;
        }
        try {
            plugin = (IPayPlugin) holder.getPlugin();
            // The listener is attached before init, so callbacks raised during init already reach
            // it; the plugin field is kept even if init throws.
            plugin.setChannelListener(channelListener);
            plugin.init(activity, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Pay initPlugin error:" + e.getMessage());
        }
    }

    /**
     * 支付指定产品
     *
     * @param easyOrder 订单信息
     */
    public void pay(EasyOrder easyOrder) {
        if (plugin == null) {
            // The no-plugin path marks the order failed and runs the normal failure callback. The
            // SDK listener gets onPayFailed, and pay_event carries pay_state 0 with the order's
            // own code and msg fields, not the text passed here.
            if (channelListener != null) {
                easyOrder.setState(false);
                channelListener.onPayFailed(easyOrder, "pay plugin is null");
            }
            return;
        }
        Log.i("pay ================================== pid = " + easyOrder.getProductID());
        // Exceptions from the plugin are not caught here or in the other forwarding methods.
        plugin.pay(easyOrder);
    }

    /**
     * 获取所有订阅信息
     *
     * @return 订阅信息
     */
    public String getAllSubInfo() {
        if (plugin == null) {
            return "";
        }
        return plugin.getAllSubInfo();
    }

    /**
     * 启动应用商店
     *
     * @param pkg 应用包名
     */
    public void startAppStore(String pkg) {
        if (plugin == null) {
            return;
        }
        plugin.startAppStore(pkg);
    }
}
