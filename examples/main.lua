-- Plays the game's part: calls the plug-ins as a game script would.
print("cydeniaLib: " .. type(cydeniaLib))

local utils = require "plugin.cydenia.nativeutils"
print("UUID: " .. utils.get_random_UUID())
print("own package installed: " .. tostring(utils.isPackageInstalled("com.cydenia.pixie")))
print(utils.get_android_id())
print(utils.get_android_id(true))
print("\"\" installed: " .. tostring(utils.isPackageInstalled("")))
utils.get_appsetid({ listener = function(e)
    print("native_utils_event: appset_id=" .. e.appset_id .. " scope=" .. e.scope .. " scope_name=" .. e.scope_name)
end })
