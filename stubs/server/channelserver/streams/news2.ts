sample stream news2.ts: the stand-in player reads these bytes and decodes nothing
