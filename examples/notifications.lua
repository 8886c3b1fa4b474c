-- Schedules two local notifications as a game would: in a minute and in an hour.
local notifications = require "plugin.cydenia.notifications"
print("schedule in 60 s: " .. tostring(notifications.schedule("60", "Your energy is full###Come back and play", "1", "energy")))
print("schedule in 3600 s: " .. tostring(notifications.schedule("3600", "A new level is waiting", "2", "daily")))
