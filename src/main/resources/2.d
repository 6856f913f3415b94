Blocker
Select a squirrel and press 3. It stops and puts up a blocker just ahead of it. Every squirrel that walks into the blocker turns round.
#2 one more blocker