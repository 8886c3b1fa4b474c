-- Loads one InMobi interstitial and shows it once loaded, printing its InMobiEvent events.
local inmobi = require "plugin.cydenia.lib_ads.inmobi"

Runtime:addEventListener("InMobiEvent", function(e)
    print("InMobiEvent: type=" .. e.type .. " status=" .. e.status .. (e.info and " info=" .. e.info or ""))
    if e.type == "interstitial" and e.status == "loaded" then
        print("show_interstitial: " .. tostring(inmobi.show_interstitial()))
    end
end)

print("init: " .. tostring(inmobi.init("account")))
print("load_interstitial: " .. tostring(inmobi.load_interstitial("123")))
