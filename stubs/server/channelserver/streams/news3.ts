sample stream news3.ts: the stand-in player reads these bytes and decodes nothing
