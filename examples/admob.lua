-- Plays the game's part for the AdMob plug-in: loads an interstitial and shows it once loaded.
local ads = require "plugin.cydenia.lib_ads.admob"

Runtime:addEventListener("AdmobEvent", function(e)
    print("AdmobEvent: provider=" .. e.provider .. " type=" .. e.type .. " status=" .. e.status
        .. (e.info and " info=" .. e.info or ""))
    if e.type == "interstitial" and e.status == "loaded" then ads.show_interstitial() end
end)

print("init: " .. tostring(ads.init("app")))
ads.load_interstitial("unit")
